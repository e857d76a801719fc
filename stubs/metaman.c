/* Stand-in for the metaman service, not the real one: started as "metaman STATE", it listens at
   metaman's address in the configuration file and answers getEngState with the request sent
   back plus EngState = STATE, serving each connection in a process of its own. */
#include "mb4j_rt.c"
#include <signal.h>

int main(int argc, char **argv) {
  char a[1024], t[1100], *me;
  int s, fd;
  msg hd = {0}, bd = {0}, rh = {0};
  const char *r;
  if (argc != 2 || look("", "metaman", a) || (s = sock(a, 1)) < 0) {
    fprintf(stderr, "usage: metaman STATE, with metaman at a free address in the configuration file\n");
    return 1;
  }
  signal(SIGCHLD, SIG_IGN);
  for (;;) {
    if ((fd = accept(s, NULL, NULL)) >= 0 && !fork()) {
      close(s);
      while (!(r = rcv(fd, 0, &hd, &bd)) || strcmp(r, "connection lost")) {
        clr(&rh);
        me = get(&hd, "method");
        if (!r && me && !strcmp(me, "getEngState")) put(&bd, strdup("DEFAULT.EngState"), strdup(argv[1]));
        else {
          snprintf(t, sizeof t, r ? "%s" : "no such method: %s", r ? r : me);
          put(&rh, strdup("code"), strdup("1"));
          put(&rh, strdup("err"), strdup(t));
          clr(&bd);
        }
        if (snd(fd, &rh, &bd, "", get(&hd, "mac") != NULL)) break;
      }
      return 0;
    }
    close(fd);
  }
}

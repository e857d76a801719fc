/* Stand-in for the native runtime mb4j_rt of ralvaren.CMyPkg and COrbCli. A message packs to a
   line a field ("Fsection.key=value") or file ("Apath") and an empty line; the client speaks TCP,
   each request or reply being a header message, then the body. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <errno.h>
#include <poll.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

typedef struct { char **k, **v, **f; int n, nf; } msg;
typedef struct { char *p; size_t n; } buf;
typedef struct { int fd, mac; char addr[1024], dir[1024], conf[1024], err[1024]; } cli;

static void cat(buf *b, const char *s, size_t n) {
  b->p = realloc(b->p, b->n + n + 1);
  memcpy(b->p + b->n, s, n);
  b->p[b->n += n] = 0;
}

static void str(buf *b, const char *s) { cat(b, s, strlen(s)); }

static void esc(buf *b, const char *s) {
  for (; *s; s++)
    if (strchr("\\\n=", *s)) cat(b, *s == '\n' ? "\\n" : (char[]){'\\', *s}, 2);
    else cat(b, s, 1);
}

/* Unescapes s up to stop or the line's end into *o. */
static const char *une(const char *s, int stop, char **o) {
  char *d = *o = malloc(strcspn(s, "\n") + 1);
  for (; *s && *s != '\n' && *s != stop; s++) *d++ = *s == '\\' && s[1] ? (*++s == 'n' ? '\n' : *s) : *s;
  *d = 0;
  return s;
}

static int fi(msg *m, const char *k) { int i = 0; while (i < m->n && strcmp(m->k[i], k)) i++; return i; }

static char *get(msg *m, const char *k) { int i = fi(m, k); return i < m->n ? m->v[i] : NULL; }

static void put(msg *m, char *k, char *v) {
  int i = fi(m, k);
  if (i < m->n) { free(k); free(m->v[i]); }
  else { m->k = realloc(m->k, (i + 1) * sizeof k); m->v = realloc(m->v, (i + 1) * sizeof k); m->k[m->n++] = k; }
  m->v[i] = v;
}

static void addf(msg *m, char *f) { m->f = realloc(m->f, (m->nf + 1) * sizeof f); m->f[m->nf++] = f; }

static void clr(msg *m) {
  while (m->n > 0) { m->n--; free(m->k[m->n]); free(m->v[m->n]); }
  while (m->nf > 0) free(m->f[--m->nf]);
}

static void mfree(msg *m) { clr(m); free(m->k); free(m->v); free(m->f); }

/* Packs m onto b, dir in front of relative files. */
static void pk(msg *m, const char *dir, buf *b) {
  int i;
  for (i = 0; i < m->n; i++) { str(b, "F"); esc(b, m->k[i]); str(b, "="); esc(b, m->v[i]); str(b, "\n"); }
  for (i = 0; i < m->nf; i++) {
    str(b, "A");
    if (*dir && *m->f[i] != '/') { esc(b, dir); if (dir[strlen(dir) - 1] != '/') str(b, "/"); }
    esc(b, m->f[i]);
    str(b, "\n");
  }
  str(b, "\n");
}

/* Reads a packed message into m; returns what follows, or NULL. */
static const char *rd(msg *m, const char *s) {
  char *k, *v;
  clr(m);
  while (*s != '\n') {
    if (*s == 'A') { s = une(s + 1, 0, &v); addf(m, v); }
    else if (*s != 'F') return NULL;
    else {
      s = une(s + 1, '=', &k);
      if (*s != '=') { free(k); return NULL; }
      s = une(s + 1, 0, &v);
      put(m, k, v);
    }
    if (*s++ != '\n') return NULL;
  }
  return s + 1;
}

static unsigned fnv(const char *s) { unsigned h = 2166136261u; while (*s) h = (h ^ (unsigned char)*s++) * 16777619u; return h; }

static int snd(int fd, msg *hd, msg *bd, const char *dir, int mac) {
  buf b = {0}, h = {0};
  char x[16];
  size_t o = 0;
  ssize_t w = 1;
  pk(bd, dir, &b);
  if (mac) { sprintf(x, "%08x", fnv(b.p)); put(hd, strdup("mac"), strdup(x)); }
  pk(hd, "", &h);
  cat(&h, b.p, b.n);
  while (o < h.n && (w = send(fd, h.p + o, h.n - o, MSG_NOSIGNAL)) > 0) o += w;
  free(b.p); free(h.p);
  return w > 0 ? 0 : -1;
}

/* Returns NULL or the error. */
static const char *rcv(int fd, long ms, msg *hd, msg *bd) {
  buf b = {0};
  char t[4096], *x;
  const char *p, *r = NULL;
  struct pollfd q = {fd, POLLIN};
  size_t i, n = 0;
  ssize_t got;
  while (n < 2) {
    if (!poll(&q, 1, ms ? ms : -1)) { r = "timed out"; break; }
    if ((got = read(fd, t, sizeof t)) <= 0) { r = "connection lost"; break; }
    cat(&b, t, got);
    for (n = i = 0; i < b.n; i++) n += b.p[i] == '\n' && (!i || b.p[i - 1] == '\n');
  }
  if (!r && (!(p = rd(hd, b.p)) || !rd(bd, p))) r = "bad frame";
  else if (!r && (x = get(hd, "mac")) && strtoul(x, NULL, 16) != fnv(p)) r = "MAC mismatch";
  free(b.p);
  return r;
}

static int sock(const char *a, int srv) {
  const char *p = strrchr(a, ':');
  char *h = strndup(a, p ? p - a : 0);
  struct addrinfo q = {0}, *r;
  int fd = -1, one = 1;
  q.ai_socktype = SOCK_STREAM;
  if (!p || getaddrinfo(h, p + 1, &q, &r)) { free(h); return -1; }
  free(h);
  if ((fd = socket(r->ai_family, SOCK_STREAM, 0)) >= 0 && srv) setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
  if (fd >= 0 && (srv ? bind(fd, r->ai_addr, r->ai_addrlen) || listen(fd, 64) : connect(fd, r->ai_addr, r->ai_addrlen))) { close(fd); fd = -1; }
  freeaddrinfo(r);
  return fd;
}

static int look(const char *conf, const char *name, char *addr) {
  FILE *f = fopen(*conf ? conf : getenv("MB4J_CONF") ? getenv("MB4J_CONF") : "mb4j.conf", "r");
  char n[1024], a[1024];
  int r = -1;
  while (f && r && fscanf(f, "%1023s %1023s", n, a) == 2) if (!strcmp(n, name)) { strcpy(addr, a); r = 0; }
  if (f) fclose(f);
  return r;
}

static int fail(cli *c, const char *f, ...) {
  va_list v;
  va_start(v, f);
  vsnprintf(c->err, sizeof c->err, f, v);
  va_end(v);
  return -1;
}

static int conn(cli *c, const char *a) {
  if (c->fd >= 0 && !strcmp(c->addr, a)) return 0;
  if (c->fd >= 0) close(c->fd);
  snprintf(c->addr, sizeof c->addr, "%s", a);
  return (c->fd = sock(a, 0)) < 0 ? fail(c, "cannot connect to %s: %s", a, strerror(errno)) : 0;
}

static void *P(JNIEnv *e, jbyteArray h) { void *p; (*e)->GetByteArrayRegion(e, h, 0, sizeof p, (jbyte *)&p); return p; }

static jbyteArray B(JNIEnv *e, const void *s, size_t n) {
  jbyteArray a = (*e)->NewByteArray(e, n);
  (*e)->SetByteArrayRegion(e, a, 0, n, s);
  return a;
}

static jbyteArray T(JNIEnv *e, const char *s) { return B(e, s, strlen(s)); }

static char *S(JNIEnv *e, jbyteArray a) {
  jsize n = (*e)->GetArrayLength(e, a);
  char *s = malloc(n + 1);
  (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)s);
  s[n] = 0;
  return s;
}

static void cp(JNIEnv *e, jbyteArray a, char *d) { char *s = S(e, a); snprintf(d, 1024, "%s", s); free(s); }

static char *K(JNIEnv *e, jbyteArray s, jbyteArray k) {
  char *a = S(e, s), *b = S(e, k), *r = malloc(strlen(a) + strlen(b) + 2);
  sprintf(r, "%s.%s", a, b);
  free(a); free(b);
  return r;
}

static char *G(JNIEnv *e, jbyteArray h, jbyteArray s, jbyteArray k) { char *x = K(e, s, k), *v = get(P(e, h), x); free(x); return v; }

#define J(R, C, N, ...) JNIEXPORT R JNICALL Java_ralvaren_##C##_##N(JNIEnv *e, jclass c, jbyteArray h, ##__VA_ARGS__)
#define ADD(N, T, F) J(jint, CMyPkg, add##N, jbyteArray s, jbyteArray k, T x) { char b[32]; sprintf(b, F, x); put(P(e, h), K(e, s, k), strdup(b)); return 0; }
#define GET(N, T, F) J(T, CMyPkg, get##N, jbyteArray s, jbyteArray k) { char *v = G(e, h, s, k); return v ? F(v) : 0; }

JNIEXPORT jbyteArray JNICALL Java_ralvaren_CMyPkg_mpnew(JNIEnv *e, jclass c) { msg *m = calloc(1, sizeof *m); return B(e, &m, sizeof m); }
J(void, CMyPkg, mpfree) { msg *m = P(e, h); mfree(m); free(m); }
J(void, CMyPkg, mpclr) { clr(P(e, h)); }
J(jbyteArray, CMyPkg, pack) { buf b = {0}; jbyteArray a; pk(P(e, h), "", &b); a = B(e, b.p, b.n); free(b.p); return a; }
J(jint, CMyPkg, unpack, jbyteArray t) { char *s = S(e, t); const char *r = rd(P(e, h), s); free(s); return r ? 0 : -1; }
J(jbyteArray, CMyPkg, parse, jbyteArray t) { char *s = S(e, t); const char *r = rd(P(e, h), s); jbyteArray a = T(e, r ? r : ""); free(s); return a; }
ADD(Short, jshort, "%d") ADD(Int, jint, "%d") ADD(Long, jlong, "%ld") ADD(Double, jdouble, "%.17g")
J(jint, CMyPkg, addString, jbyteArray s, jbyteArray k, jbyteArray v) { put(P(e, h), K(e, s, k), S(e, v)); return 0; }
J(jint, CMyPkg, addFile, jbyteArray f) { addf(P(e, h), S(e, f)); return 0; }
GET(Short, jshort, atoi) GET(Int, jint, atoi) GET(Long, jlong, atoll) GET(Double, jdouble, atof)
J(jbyteArray, CMyPkg, getString, jbyteArray s, jbyteArray k) { char *v = G(e, h, s, k); return T(e, v ? v : ""); }
J(jint, CMyPkg, getFileNum) { return ((msg *)P(e, h))->nf; }
J(jbyteArray, CMyPkg, getFile, jint i) { return T(e, ((msg *)P(e, h))->f[i]); }
J(jint, CMyPkg, getFldNum) { return ((msg *)P(e, h))->n; }
J(jbyteArray, CMyPkg, getFldKey, jint i) { return T(e, ((msg *)P(e, h))->k[i]); }

J(void, CMyPkg, print) {
  msg *m = P(e, h);
  buf b = {0};
  int i;
  jclass s = (*e)->FindClass(e, "java/lang/System");
  jobject o = (*e)->GetStaticObjectField(e, s, (*e)->GetStaticFieldID(e, s, "out", "Ljava/io/PrintStream;"));
  str(&b, "");
  for (i = 0; i < m->n; i++) { str(&b, m->k[i]); str(&b, " = "); str(&b, m->v[i]); str(&b, "\n"); }
  for (i = 0; i < m->nf; i++) { str(&b, "file: "); str(&b, m->f[i]); str(&b, "\n"); }
  (*e)->CallVoidMethod(e, o, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), "print", "(Ljava/lang/String;)V"), (*e)->NewStringUTF(e, b.p));
  free(b.p);
}

JNIEXPORT jbyteArray JNICALL Java_ralvaren_COrbCli_mcnew(JNIEnv *e, jclass c) { cli *p = calloc(1, sizeof *p); p->fd = -1; return B(e, &p, sizeof p); }
J(void, COrbCli, mcfree) { cli *p = P(e, h); if (p->fd >= 0) close(p->fd); free(p); }
J(void, COrbCli, setMacOn) { ((cli *)P(e, h))->mac = 1; }
J(void, COrbCli, setMacOff) { ((cli *)P(e, h))->mac = 0; }
J(void, COrbCli, setFileDir, jbyteArray d) { cp(e, d, ((cli *)P(e, h))->dir); }
J(void, COrbCli, setConfFile, jbyteArray f) { cp(e, f, ((cli *)P(e, h))->conf); }
J(jbyteArray, COrbCli, getErrMsg) { return T(e, ((cli *)P(e, h))->err); }
J(jint, COrbCli, connectIOR, jbyteArray n) { char *s = S(e, n); int r = conn(P(e, h), s); free(s); return r; }

J(jint, COrbCli, connect, jbyteArray n) {
  cli *p = P(e, h);
  char a[1024], *s = S(e, n);
  int r = look(p->conf, s, a) ? fail(p, "%s is not in the configuration file", s) : conn(p, a);
  free(s);
  return r;
}

J(jint, COrbCli, call, jbyteArray me, jbyteArray in, jbyteArray out, jlong t) {
  cli *p = P(e, h);
  msg hd = {0};
  const char *r = NULL;
  char *code;
  int x = -1;
  if (p->fd < 0) return fail(p, "not connected");
  put(&hd, strdup("method"), S(e, me));
  if (snd(p->fd, &hd, P(e, in), p->dir, p->mac)) r = "connection lost";
  else if (!(r = rcv(p->fd, t, &hd, P(e, out))) && p->mac && !get(&hd, "mac")) r = "MAC missing";
  if (r) { close(p->fd); p->fd = -1; fail(p, "%s", r); }
  else if ((code = get(&hd, "code"))) { x = atoi(code); fail(p, "%s", get(&hd, "err")); }
  else x = 0;
  mfree(&hd);
  return x;
}

/*
 * Stand-in for the native substructure search library monoSubSearch (libmonoSubSearch.so), which
 * NCTR.compchem.molsketch.MonophisimSearch loads with System.loadLibrary and calls through
 * StructureSearchJNI. The original library cannot be had; this one does the same job: for each
 * candidate compound it tells whether the query structure is contained in it.
 *
 * Structures come in the encoding of NCTR.compchem.calculateStructureParameters.substructureparameters:
 * comma separated atom symbols, first bond atoms, second bond atoms (numbered from 1) and bond types.
 * The query is molInfo[0..3]. A candidate matches when the query atoms can be mapped one to one onto
 * candidate atoms of the same element such that every query bond is a candidate bond of the same type.
 * Result: one element per candidate, its id when it matches, "-1" when not.
 *
 * Build: gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *            -o libmonoSubSearch.so monoSubSearch.c
 */
#include <jni.h>
#include <stdlib.h>
#include <stdio.h>
#include <string.h>

typedef struct {
    int n;          /* atoms */
    char (*sym)[4]; /* element symbols */
    int *adj;       /* n*n bond types, 0 = no bond */
    int *deg;       /* bond count per atom */
} Graph;

static int count_items(const char *s) {
    int c = 1;
    if (s == NULL || *s == '\0') return 0;
    for (; *s; s++) if (*s == ',') c++;
    return c;
}

/* next comma separated item of *p copied to buf; returns 0 at the end */
static int next_item(const char **p, char *buf, size_t len) {
    size_t i = 0;
    if (*p == NULL || **p == '\0') return 0;
    while (**p && **p != ',') {
        if (i + 1 < len && **p != ' ') buf[i++] = **p;
        (*p)++;
    }
    if (**p == ',') (*p)++;
    buf[i] = '\0';
    return 1;
}

static void free_graph(Graph *g) {
    free(g->sym); free(g->adj); free(g->deg);
    memset(g, 0, sizeof(Graph));
}

static int build_graph(Graph *g, const char *atoms, const char *b1, const char *b2, const char *bt) {
    char buf[32], buf2[32], buf3[32];
    const char *p = atoms, *q1 = b1, *q2 = b2, *q3 = bt;
    int i;
    memset(g, 0, sizeof(Graph));
    g->n = count_items(atoms);
    if (g->n == 0) return 0;
    g->sym = calloc(g->n, sizeof(*g->sym));
    g->adj = calloc((size_t) g->n * g->n, sizeof(int));
    g->deg = calloc(g->n, sizeof(int));
    if (!g->sym || !g->adj || !g->deg) { free_graph(g); return -1; }
    for (i = 0; i < g->n && next_item(&p, buf, sizeof buf); i++) {
        snprintf(g->sym[i], sizeof g->sym[i], "%.3s", buf);
    }
    while (next_item(&q1, buf, sizeof buf) && next_item(&q2, buf2, sizeof buf2) && next_item(&q3, buf3, sizeof buf3)) {
        int a = atoi(buf) - 1, b = atoi(buf2) - 1, t = atoi(buf3);
        if (a < 0 || b < 0 || a >= g->n || b >= g->n || a == b) continue;
        if (g->adj[a * g->n + b] == 0) { g->deg[a]++; g->deg[b]++; }
        g->adj[a * g->n + b] = t;
        g->adj[b * g->n + a] = t;
    }
    return 0;
}

/* query atoms in breadth-first order, so most atoms are placed next to a mapped neighbour */
static void bfs_order(const Graph *q, int *order) {
    char *seen = calloc(q->n, 1);
    int head = 0, tail = 0, s, j;
    for (s = 0; s < q->n; s++) {
        if (seen[s]) continue;
        seen[s] = 1; order[tail++] = s;
        while (head < tail) {
            int a = order[head++];
            for (j = 0; j < q->n; j++)
                if (q->adj[a * q->n + j] && !seen[j]) { seen[j] = 1; order[tail++] = j; }
        }
    }
    free(seen);
}

static int extend(const Graph *q, const Graph *t, const int *order, int k, int *map, char *used) {
    int qa, ta, j;
    if (k == q->n) return 1;
    qa = order[k];
    for (ta = 0; ta < t->n; ta++) {
        int ok = 1;
        if (used[ta] || strcmp(q->sym[qa], t->sym[ta]) != 0 || t->deg[ta] < q->deg[qa]) continue;
        for (j = 0; j < k && ok; j++) {
            int qb = order[j], bq = q->adj[qa * q->n + qb];
            if (bq && t->adj[ta * t->n + map[qb]] != bq) ok = 0;
        }
        if (!ok) continue;
        map[qa] = ta; used[ta] = 1;
        if (extend(q, t, order, k + 1, map, used)) return 1;
        used[ta] = 0;
    }
    return 0;
}

static int contains(const Graph *q, const Graph *t) {
    int *order, *map, r;
    char *used;
    if (q->n == 0) return 1;
    if (t->n < q->n) return 0;
    order = malloc(q->n * sizeof(int));
    map = malloc(q->n * sizeof(int));
    used = calloc(t->n, 1);
    bfs_order(q, order);
    r = extend(q, t, order, 0, map, used);
    free(order); free(map); free(used);
    return r;
}

static const char *get_str(JNIEnv *env, jobjectArray arr, jsize i, jstring *js) {
    *js = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
    return *js ? (*env)->GetStringUTFChars(env, *js, NULL) : "";
}

static void release_str(JNIEnv *env, jstring js, const char *s) {
    if (js) { (*env)->ReleaseStringUTFChars(env, js, s); (*env)->DeleteLocalRef(env, js); }
}

JNIEXPORT jobjectArray JNICALL Java_NCTR_compchem_molsketch_MonophisimSearch_StructureSearchJNI(
        JNIEnv *env, jobject self, jobjectArray numid, jintArray natom, jintArray nbond, jobjectArray molInfo,
        jobjectArray atomlist, jobjectArray bond1, jobjectArray bond2, jobjectArray bondtype) {
    jsize count = (*env)->GetArrayLength(env, numid), i;
    jclass objClass = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray result = (*env)->NewObjectArray(env, count, objClass, NULL);
    jstring noMatch = (*env)->NewStringUTF(env, "-1");
    jstring s0, s1, s2, s3;
    const char *c0, *c1, *c2, *c3;
    Graph q;

    c0 = get_str(env, molInfo, 0, &s0); c1 = get_str(env, molInfo, 1, &s1);
    c2 = get_str(env, molInfo, 2, &s2); c3 = get_str(env, molInfo, 3, &s3);
    build_graph(&q, c0, c1, c2, c3);
    release_str(env, s0, c0); release_str(env, s1, c1); release_str(env, s2, c2); release_str(env, s3, c3);

    for (i = 0; i < count; i++) {
        Graph t;
        int found;
        jobject id = (*env)->GetObjectArrayElement(env, numid, i);
        c0 = get_str(env, atomlist, i, &s0); c1 = get_str(env, bond1, i, &s1);
        c2 = get_str(env, bond2, i, &s2); c3 = get_str(env, bondtype, i, &s3);
        build_graph(&t, c0, c1, c2, c3);
        release_str(env, s0, c0); release_str(env, s1, c1); release_str(env, s2, c2); release_str(env, s3, c3);
        found = contains(&q, &t);
        free_graph(&t);
        (*env)->SetObjectArrayElement(env, result, i, found && id ? id : noMatch);
        if (id) (*env)->DeleteLocalRef(env, id);
    }
    free_graph(&q);
    return result;
}

/*
 * Stand-in for the native Windows web view bridge (WebView2), which does not run here. It exports
 * the functions that WindowsWebViewNative declares, keeps what each web view is given, and prints
 * one line to stderr for each change. A web view's id is its slot in the table, counted from 1.
 */
#include "webview_stub.h"

#define MAX_VIEWS 16

typedef struct {
    int used;
    char name[32];
    int javascript_enabled, allows_file_access;
    void *parent;
    int x, y, width, height;
    navigation_callback callback;
    char url[URL_SIZE];
} web_view;

static web_view views[MAX_VIEWS];
static int environment_ready;

static web_view *find(int id) {
    return id > 0 && id <= MAX_VIEWS && views[id - 1].used ? &views[id - 1] : NULL;
}

int initEnvironment(void) {
    if (!environment_ready) fprintf(stderr, "windows web view: environment ready\n");
    environment_ready = 1;
    return 1;
}

int isEnvironmentReady(void) {
    return environment_ready;
}

int createWebView(void *parent, int javascript_enabled, int allows_file_access) {
    if (!environment_ready || !parent) return 0;
    for (int id = 1; id <= MAX_VIEWS; id++) {
        web_view *view = &views[id - 1];
        if (view->used) continue;
        memset(view, 0, sizeof *view);
        view->used = 1;
        snprintf(view->name, sizeof view->name, "windows web view %d", id);
        view->parent = parent;
        view->javascript_enabled = javascript_enabled != 0;
        view->allows_file_access = allows_file_access != 0;
        fprintf(stderr, "%s: create on parent %p javaScript=%d fileAccess=%d\n", view->name, parent, view->javascript_enabled, view->allows_file_access);
        return id;
    }
    return 0;
}

int isWebViewReady(int id) {
    return find(id) != NULL;
}

void setNavigationCallback(int id, navigation_callback callback) {
    web_view *view = find(id);
    if (view) view->callback = callback;
}

void setBounds(int id, int x, int y, int width, int height) {
    web_view *view = find(id);
    if (!view) return;
    view->x = x, view->y = y, view->width = width, view->height = height;
    fprintf(stderr, "%s: bounds x=%d y=%d width=%d height=%d\n", view->name, x, y, width, height);
}

void forceDisplay(int id) {
    web_view *view = find(id);
    if (view) fprintf(stderr, "%s: display\n", view->name);
}

void navigate(int id, const char *url) {
    web_view *view = find(id);
    if (view) load_url(view->name, view->callback, view->allows_file_access, url, view->url);
}

const char *getCurrentUrl(int id) {
    web_view *view = find(id);
    return view && view->url[0] ? view->url : NULL;
}

void destroyWebView(int id) {
    web_view *view = find(id);
    if (!view) return;
    fprintf(stderr, "%s: destroy\n", view->name);
    view->used = 0;
}

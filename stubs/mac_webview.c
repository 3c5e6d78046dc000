/*
 * Stand-in for the native macOS web view bridge (WebKit), which does not run here. It exports the
 * functions that MacWebViewNative declares, keeps what each web view is given, and prints one line
 * to stderr for each change. The window content height is read from the X11 window it is handed.
 */
#include <stdlib.h>
#include <X11/Xlib.h>
#include "webview_stub.h"

typedef struct {
    char name[32];
    int javascript_enabled, allows_file_access;
    void *window;
    float x, y, width, height;
    navigation_callback callback;
    char url[URL_SIZE];
} web_view;

web_view *createWebView(int javascript_enabled, int allows_file_access) {
    web_view *view = calloc(1, sizeof *view);
    snprintf(view->name, sizeof view->name, "mac web view %p", (void *)view);
    view->javascript_enabled = javascript_enabled != 0;
    view->allows_file_access = allows_file_access != 0;
    fprintf(stderr, "%s: create javaScript=%d fileAccess=%d\n", view->name, view->javascript_enabled, view->allows_file_access);
    return view;
}

int attachToWindow(web_view *view, void *window) {
    view->window = window;
    fprintf(stderr, "%s: attach to window %p\n", view->name, window);
    return window != NULL;
}

void setNavigationCallback(web_view *view, navigation_callback callback) {
    view->callback = callback;
}

void loadUrl(web_view *view, const char *url) {
    load_url(view->name, view->callback, view->allows_file_access, url, view->url);
}

void setFrame(web_view *view, float x, float y, float width, float height) {
    view->x = x, view->y = y, view->width = width, view->height = height;
    fprintf(stderr, "%s: frame x=%.1f y=%.1f width=%.1f height=%.1f\n", view->name, x, y, width, height);
}

void forceDisplay(web_view *view) {
    fprintf(stderr, "%s: display\n", view->name);
}

const char *getCurrentUrl(web_view *view) {
    return view->url[0] ? view->url : NULL;
}

void destroyWebView(web_view *view) {
    fprintf(stderr, "%s: destroy\n", view->name);
    free(view);
}

static int ignore_error(Display *display, XErrorEvent *error) {
    return 0;
}

double getWindowContentHeight(void *window) {
    Display *display = XOpenDisplay(NULL);
    XWindowAttributes attributes;
    int height = 0;
    if (!display) return 0;
    XErrorHandler previous = XSetErrorHandler(ignore_error);
    if (XGetWindowAttributes(display, (Window)window, &attributes)) height = attributes.height;
    XSync(display, False);
    XSetErrorHandler(previous);
    XCloseDisplay(display);
    return height;
}

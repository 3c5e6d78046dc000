/*
 * Shared by the stand-ins in this folder for the native web view bridges, which cannot run here:
 * what a load does in a web view that has no engine behind it.
 */
#include <stdio.h>
#include <string.h>
#include <strings.h>

#define URL_SIZE 4096

typedef int (*navigation_callback)(const char *url);

/* Asks the registered navigation callback (true blocks the load), refuses a file: URL when file
 * access is off, and otherwise commits the URL to current. */
static void load_url(const char *view, navigation_callback callback, int allows_file_access,
                     const char *url, char *current) {
    if (callback && callback(url)) {
        fprintf(stderr, "%s: block %s\n", view, url);
    } else if (!allows_file_access && strncasecmp(url, "file:", 5) == 0) {
        fprintf(stderr, "%s: refuse %s (file access is off)\n", view, url);
    } else {
        snprintf(current, URL_SIZE, "%s", url);
        fprintf(stderr, "%s: load %s\n", view, url);
    }
}

/*
 * Stands in for Conveyor's MSIX install stub (the /launchers/windows/amd64/MSIXInstallStub.exe resource): the small exe
 * that win/MSIXStub.kt gives users to install or start an MSIX app. MSIXStub.kt writes the App Installer file's URL over
 * APPINSTALLER_URI and the app's shell:appsFolder URI over LAUNCH_URI (each NUL-terminated), and replaces the two PNG
 * resources and the icon (msix-install-stub.rc). The stub starts the installed app, or else opens the App Installer on
 * the .appinstaller file.
 */
#include <windows.h>
#include <shellapi.h>
#include <stdio.h>

char appinstaller_uri[4096] = "APPINSTALLER_URI";
char launch_uri[4096] = "LAUNCH_URI";

int WINAPI WinMain(HINSTANCE instance, HINSTANCE previous, LPSTR command_line, int show) {
    if ((INT_PTR) ShellExecuteA(NULL, "open", launch_uri, NULL, NULL, SW_SHOWNORMAL) > 32)
        return 0;
    char uri[sizeof appinstaller_uri + 32];
    snprintf(uri, sizeof uri, "ms-appinstaller:?source=%s", appinstaller_uri);
    return (INT_PTR) ShellExecuteA(NULL, "open", uri, NULL, NULL, SW_SHOWNORMAL) > 32 ? 0 : 1;
}

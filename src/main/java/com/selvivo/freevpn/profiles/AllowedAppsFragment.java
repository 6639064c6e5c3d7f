package com.selvivo.freevpn.profiles;

/** The profile editor's allowed apps tab, named by VPNPreferences; it has no content. */
public class AllowedAppsFragment extends android.app.Fragment {}

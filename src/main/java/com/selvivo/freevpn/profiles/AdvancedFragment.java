package com.selvivo.freevpn.profiles;

/** The profile editor's advanced settings tab, named by VPNPreferences; it has no content. */
public class AdvancedFragment extends android.app.Fragment {}

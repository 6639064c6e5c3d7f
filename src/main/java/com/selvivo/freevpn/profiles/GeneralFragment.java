package com.selvivo.freevpn.profiles;

/** The profile editor's general settings tab, named by VPNPreferences; it has no content. */
public class GeneralFragment extends android.app.Fragment {}

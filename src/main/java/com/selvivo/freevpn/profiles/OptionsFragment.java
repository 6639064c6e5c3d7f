package com.selvivo.freevpn.profiles;

/** The profile editor's options tab, named by VPNPreferences; it has no content. */
public class OptionsFragment extends android.app.Fragment {}

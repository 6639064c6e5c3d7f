package com.selvivo.freevpn.profiles;

/** The profile editor's obfuscation settings tab, named by VPNPreferences; it has no content. */
public class ObfuscationFragment extends android.app.Fragment {}

package com.selvivo.freevpn.profiles;

/** The profile editor's TLS settings tab, named by VPNPreferences; it has no content. */
public class TlsFragment extends android.app.Fragment {}

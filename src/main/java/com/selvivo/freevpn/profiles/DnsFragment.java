package com.selvivo.freevpn.profiles;

/** The profile editor's DNS settings tab, named by VPNPreferences; it has no content. */
public class DnsFragment extends android.app.Fragment {}

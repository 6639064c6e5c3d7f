package com.selvivo.freevpn.profiles;

/** The profile editor's routing settings tab, named by VPNPreferences; it has no content. */
public class RoutingFragment extends android.app.Fragment {}

// Stand-in for Firebase Analytics (not served by any registry reachable here): utils.Ad only holds a field of it.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}

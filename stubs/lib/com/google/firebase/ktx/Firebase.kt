// Stand-in for firebase-common-ktx (not served): the receiver of the Firebase.xxx extensions.
package com.google.firebase.ktx

object Firebase

// Stand-in: declares the SDK's Uri parcelable for aidl, since the SDK's framework.aidl is not served here.
package android.net;
parcelable Uri;

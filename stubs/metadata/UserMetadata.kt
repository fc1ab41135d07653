// Stand-in for Crashlytics' user metadata (an internal of the Firebase Crashlytics SDK; Firebase is a stand-in here): UserDataHolder keeps it, a type only.
package metadata

class UserMetadata

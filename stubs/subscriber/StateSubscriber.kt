// Stand-in for Crashlytics' session subscriber (an internal of the Firebase Crashlytics SDK; Firebase is a stand-in here): UserDataHolder implements it, a type only.
package subscriber

interface StateSubscriber

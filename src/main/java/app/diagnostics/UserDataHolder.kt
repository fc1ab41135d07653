/*
 * Keeps a private UserMetadata and acts as a StateSubscriber with no members of its own.
 */
package app.diagnostics

import metadata.UserMetadata
import subscriber.StateSubscriber

class UserDataHolder(
    private val userMetadata: UserMetadata,
) : StateSubscriber

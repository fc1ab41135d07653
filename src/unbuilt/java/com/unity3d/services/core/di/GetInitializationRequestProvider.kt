/*
 * Supplies a GetInitializationRequest on demand by building an AndroidGetInitializationRequest
 * from two services that it looks up in the ServicesRegistry given to the constructor.
 */
package com.unity3d.services.core.di

import com.unity3d.ads.core.domain.AndroidGetInitializationRequest
import com.unity3d.ads.core.domain.GetInitializationRequest
import com.unity3d.ads.core.domain.GetInitializationRequestPayload
import com.unity3d.ads.core.domain.GetUniversalRequestForPayLoad
import kotlin.jvm.internal.Lambda

/**
 * The [Lambda] implementation for [GetInitializationRequest]
 *
 */
internal class GetInitializationRequestProvider(private val registry: ServicesRegistry) : Lambda<GetInitializationRequest>(0), () -> GetInitializationRequest {
    /**
     * Each call builds a new AndroidGetInitializationRequest and looks up both services by class
     * under an empty name: the payload service goes in as the first constructor argument and the
     * universal-request service as the second.
     */
    override fun invoke(): GetInitializationRequest =
        AndroidGetInitializationRequest (
            registry.resolveService(
                ServiceKey("", GetInitializationRequestPayload::class)
            ),
            registry.resolveService(
                ServiceKey("", GetUniversalRequestForPayLoad::class)
            )
        )
}

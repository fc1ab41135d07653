// Stand-ins for the beacon sender's request and response (outside code no registry serves): BeaconTransport uses them as types only.
package i.h.a.beacon

internal class BeaconRequest

internal class BeaconResponse

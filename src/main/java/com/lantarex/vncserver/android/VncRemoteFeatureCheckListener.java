package com.lantarex.vncserver.android;

/**
 * A listener that is notified of remote feature check success/failure.
 */
public interface VncRemoteFeatureCheckListener
{

    /**
     * The remote feature check failed
     *
     * @param server
     *  The {@link VncServer} object that requested the feature check
     *
     * @param couplingTag
     *  The tag of the feature check
     *
     * @return
     *    A flag returned to the server.
     */
    boolean remoteFeatureCheckFailed(VncServer server, int couplingTag);

    /**
     * The remote feature check succeeded
     *
     * @param server
     *   The {@link VncServer} object that requested the feature check
     *
     * @param couplingTag
     *   The tag of the feature check
     *
     * @param availableFeature
     *   The feature that is available on the remote device
     */
    void remoteFeatureCheckSucceeded(VncServer server, int couplingTag, int availableFeature);
}

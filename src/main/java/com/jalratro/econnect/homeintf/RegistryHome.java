package com.jalratro.econnect.homeintf;

import com.jalratro.econnect.intf.Registry;

/**
 * The registry of the server, that signs the callers of its sessions in and out.
 */
public interface RegistryHome extends Registry {
}

/*
 * Returns a new random UUID string on each call: 36 characters of hex digits and hyphens.
 */
package com.dralavan.rdservice.nsandroid.ecsclient.managementclient;

import java.util.UUID;

/**
 * Unique ids: key alias suffixes and telemetry event ids. They hold no ':', which DeviceDb splits
 * on.
 */
class EventIdGenerator {

    static String generateId() {
        return UUID.randomUUID().toString();
    }
}

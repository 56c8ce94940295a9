package com.elnoto.libraries.vnnjsonobjects;

/**
 * The result of an HTTP vulnerability check of a camera. The agent only stores it per camera
 * (as JSON in its config database) and passes it on with the camera.
 */
public class HttpVulnCheckResult {
}

package com.oblavel.codebeamer.controller.rest;

/**
 * Marker interface for REST controller implementations.
 */
public interface RestController {
}

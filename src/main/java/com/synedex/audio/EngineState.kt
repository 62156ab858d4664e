/*
 * Engine lifecycle states, decoded from native slot 0 by ordinal position.
 */
package com.synedex.audio

enum class EngineState { STOPPED, STARTING, RUNNING, RECOVERING }

/*
 * Three severity levels, declared from least to most severe.
 */
package com.synedex.audio

enum class EventLevel { INFO, WARNING, ERROR }

package com.oblelor.dialer.data

/** A lock's position, as its advert reports it. */
enum class ObjectPosition { OPEN, CLOSED }

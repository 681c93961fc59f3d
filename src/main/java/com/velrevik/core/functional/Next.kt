package com.velrevik.core.functional

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Passes each value on to the next step of the chain.
 */
fun <T, R> Flow<T>.next(transform: (T) -> R): Flow<R> = map { transform(it) }

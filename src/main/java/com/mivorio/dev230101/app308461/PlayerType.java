/*
 * Two constants only, with no fields or behaviour of their own.
 */
package com.mivorio.dev230101.app308461;

/**
 * How audio is played: streamed from its source, or from a downloaded copy in the cache.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}

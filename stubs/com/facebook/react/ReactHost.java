/* Stand-in for React Native's ReactHost, the engine's host; Expo's stand-in host implements it. */
package com.facebook.react;

public interface ReactHost {}

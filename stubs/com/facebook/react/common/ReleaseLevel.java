/* Stand-in for React Native's ReleaseLevel, which chooses the feature flags it loads with. */
package com.facebook.react.common;

public enum ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE
}

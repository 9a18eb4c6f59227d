package com.mivorio.dev137436.app280188;

/**
 * Stands in for the episode screen, which the podcast list opens, until Podcast5862_Episode.java
 * builds (issue 7): delete this file when that file leaves the pom's exclusion list.
 */
class Podcast5862_Episode extends MivorioActivity {
}

package com.mivorio.dev137436.app280188;

import android.app.Application;

/**
 * Stand-in for the push-messaging service's application base: this build registers with no
 * push server.
 */
public class AirBopApplication extends Application {
}

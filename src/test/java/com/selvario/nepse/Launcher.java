package com.selvario.nepse;

/** JUnit category of the launcher, which the plain test run leaves out. */
public interface Launcher {
}

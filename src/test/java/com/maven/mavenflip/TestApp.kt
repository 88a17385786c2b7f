package com.maven.mavenflip

/**
 * The app as the tests and the start command boot it (robolectric.properties): the stub server is
 * up before MavenFlipApp's start asks it for the catalogue, so no run depends on that race.
 */
class TestApp : MavenFlipApp() {
    override fun onCreate() {
        AppTest.startServer()
        super.onCreate()
    }
}

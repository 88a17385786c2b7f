package com.maven.mavenflip.events;

/** Posted (sticky) when the catalogue update at start has stored the publications and editions. */
public class EventUpdatedCompleted {
}

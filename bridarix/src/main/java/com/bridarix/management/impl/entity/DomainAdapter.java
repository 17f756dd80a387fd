/*
 * Implements every DomainListener callback as an empty method, so a listener can extend this class
 * and override only the events it handles. Nothing here keeps state or forwards calls, so any
 * event that is not overridden is dropped without effect.
 */
package com.bridarix.management.impl.entity;

import com.bridarix.agent.TLSHealthInfo;
import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.Template;
import com.bridarix.management.entity.Agent;
import com.bridarix.management.entity.Database;
import com.bridarix.management.entity.DomainListener;
import com.bridarix.management.entity.DomainServerConfigStats;

import java.util.Map;

public class DomainAdapter implements DomainListener {
    @Override
    public void peerAvailable(Agent peer) {
    }

    @Override
    public void peerEnded(Agent peer) {
    }

    @Override
    public void processAvailable(com.bridarix.management.entity.Process p) {
    }

    @Override
    public void processEnded(com.bridarix.management.entity.Process p, String reason) {
    }

    /**
     * Receives the host Agent rather than a Process, unlike the other process callbacks.
     */
    @Override
    public void processFailed(Agent host, String reason) {
    }

    @Override
    public void processStatusUpdated(com.bridarix.management.entity.Process p, String status) {
    }

    @Override
    public void databaseActive(Database db) {
    }

    @Override
    public void databaseInactive(Database db) {
    }

    @Override
    public void statusUpdateStarting(Agent broker) {
    }

    @Override
    public void statusUpdateFinished(Agent broker) {
    }

    /**
     * The default discards cause; an override must handle status-update errors itself.
     */
    @Override
    public void statusUpdateFailed(Agent broker, Throwable cause) {
    }

    @Override
    public void domainEntryFailed() {
    }

    @Override
    public void tagsChanged(Agent peer, Map<String, String> peerTags) {

    }

    @Override
    public void statusReported(DomainServerConfigStats stats) {

    }

    @Override
    public void tlsHealthInfoReported(TLSHealthInfo info) {

    }

    @Override
    public void templateCreated(Template template) {

    }

    @Override
    public void templateUpdated(Template template) {

    }

    @Override
    public void templateDeleted(String templateName) {

    }

    @Override
    public void descriptionCreated(Description description) {

    }

    /**
     * Passes both the previous and the new Description, so an override can compare them.
     */
    @Override
    public void descriptionUpdated(Description oldDescription, Description description) {

    }

    @Override
    public void descriptionDeleted(String dbName) {

    }
}

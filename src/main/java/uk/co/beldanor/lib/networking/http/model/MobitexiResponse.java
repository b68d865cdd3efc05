/*
 * Plain data holder for a server reply with two string fields, reply and success, each read and
 * written through a getter and setter.
 */
package uk.co.beldanor.lib.networking.http.model;

/**
 * Template of Mobitexi server reply.
 */
public class MobitexiResponse {
    String reply;
    String success;

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }

    public String getSuccess() {
        return success;
    }

    public void setSuccess(String success) {
        this.success = success;
    }
}

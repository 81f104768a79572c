// Stand-in for the RongCloud IMLib base class of message contents.
package io.rong.imlib.model;

public abstract class MessageContent {
}

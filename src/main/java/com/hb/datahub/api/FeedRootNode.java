package com.hb.datahub.api;

/** The root node of a feed, telling in which format the feed came. */
public interface FeedRootNode {

    enum FEED_FORMAT { XML }

    FEED_FORMAT getFeedFormat();
}

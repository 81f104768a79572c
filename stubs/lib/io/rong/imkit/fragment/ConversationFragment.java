// Stand-in for the RongCloud IMKit conversation fragment: see UriFragment.
package io.rong.imkit.fragment;

public class ConversationFragment extends UriFragment {
}

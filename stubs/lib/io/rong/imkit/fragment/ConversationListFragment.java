// Stand-in for the RongCloud IMKit conversation list fragment: see UriFragment.
package io.rong.imkit.fragment;

public class ConversationListFragment extends UriFragment {
}

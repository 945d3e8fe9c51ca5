package com.privoria.china;

/**
 * 文章列表（菜单 class 1），列表逻辑都在 MasterFragment
 */
public class ListFragment extends MasterFragment {
}

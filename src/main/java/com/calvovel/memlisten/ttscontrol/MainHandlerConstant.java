/*
 * Integer codes, inherited as constants by implementing types, that label messages for printing
 * text, moving input or synthesis text selections, signalling play end and initialization success.
 */
package com.calvovel.memlisten.ttscontrol;

public interface MainHandlerConstant {
    /**
     * 表示在界面上打印一些内容
     */
    public final int PRINT = 0;
    /**
     * 当用户选择输入框时，显示用户当前的输入。
     */
    public final int UI_CHANGE_INPUT_TEXT_SELECTION = 1;
    /***
     * 合成结束后，修改当前的选中文字，同步界面和声音
     */
    public final int UI_CHANGE_SYNTHES_TEXT_SELECTION = 2;
    /**
     * 用于合成或播放完成后改变界面
     */
    public final int UI_PLAY_END = 3;
    /**
     * 初始化成功
     */
    public final int INIT_SUCCESS = 2;
}

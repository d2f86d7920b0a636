/*
 * Holds a data card's background colour and the icons it can use in turn.
 */
package kd.mmc.mps.formplugin.orderpool;

import java.util.List;

/**
 * 数据卡片色彩主题：背景色及可轮流选用的图标。
 */
class ColorTheme {

    final String bgColor;

    final List<String> icons;

    ColorTheme(String bgColor, List<String> icons) {
        this.bgColor = bgColor;
        this.icons = icons;
    }
}

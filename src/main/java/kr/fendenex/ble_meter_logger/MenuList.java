/*
 * Holds one menu entry, an icon id and its label, set through the constructor's setters and
 * readable or replaceable afterwards.
 */
package kr.fendenex.ble_meter_logger;

public class MenuList {
    int mIcon;
    String menu;
    MenuList(int icon,String menuName){
        setmIcon(icon);
        setMenu(menuName);
    }
    public int getmIcon() {
        return mIcon;
    }

    public void setmIcon(int mIcon) {
        this.mIcon = mIcon;
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = menu;
    }
}

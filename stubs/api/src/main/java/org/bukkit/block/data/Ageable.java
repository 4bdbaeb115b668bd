// Stand-in for the Bukkit/Paper server API type org.bukkit.block.data.Ageable: only the members SentientMobs and bStats call.
package org.bukkit.block.data;

public interface Ageable extends BlockData {

    int getAge();

    void setAge(int age);

    int getMaximumAge();
}

/*
 * Gson bean for a shop category, holding a server id, a Hungarian and an English name, and a
 * normalized form of each. getName chooses between the two names by the default locale's language.
 * The constructor leaves the normalized fields null, so only Gson deserialization fills them.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Category {

    @SerializedName("id")
    private int serverId;
    @SerializedName("name")
    private String name;
    @SerializedName("name_en")
    private String nameEn;

    @SerializedName("normalized")
    private String normalized;
    @SerializedName("normalized_en")
    private String normalizedEn;

    public Category(int serverId, String name, String nameEn) {
        this.serverId = serverId;
        this.name = name;
        this.nameEn = nameEn;
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        // The language "hu" gives the Hungarian name and any other language gives the English one;
        // a missing name comes back as null.
        boolean isHun = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault())
                .equals("hu");
        return isHun ? getNameHu() : getNameEn();
    }

    public String getNameHu() {
        return name;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNormalized() {
        return normalized;
    }

    public String getNormalizedEn() {
        return normalizedEn;
    }

    @Override
    public String toString() {
        return "Category{" +
                "serverId=" + serverId +
                ", name='" + name + '\'' +
                '}';
    }
}

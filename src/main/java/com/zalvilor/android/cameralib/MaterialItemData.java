/*
 * Holds metadata for one material item and passes it between Android components as a Parcelable. A
 * Parcel is read back by position, so writeToParcel and the Parcel constructor must list the same
 * fields in the same order with the same types. Equality and hashing use only id, and toString
 * gives a short JSON-style summary of four fields.
 */
package com.zalvilor.android.cameralib;

import android.os.Parcel;
import android.os.Parcelable;

public class MaterialItemData implements Parcelable
{
    /**
     * Rebuilds items through the Parcel constructor; newArray only allocates an empty array of the
     * requested size.
     */
    public static final Creator<MaterialItemData> CREATOR = new Creator<MaterialItemData>()
    {
        @Override
        public MaterialItemData createFromParcel(Parcel parcel)
        {
            return fromParcel(parcel);
        }

        @Override
        public MaterialItemData[] newArray(int size)
        {
            return createArray(size);
        }

        public MaterialItemData[] createArray(int size)
        {
            return new MaterialItemData[size];
        }

        public MaterialItemData fromParcel(Parcel parcel)
        {
            return new MaterialItemData(parcel);
        }
    };
    private int id;
    private String materialName;
    private int sortOrder;
    private String coverImgUrl;
    private String description;
    private int version;
    private String author;
    private int width;
    private int fragmentNum;
    private long updateTime;
    private int downloadState;
    private int isNew;
    private String packageName;
    private String localPath;
    private String md5;
    private int status = 0;
    private String extra;
    private int type;
    private int fileSize;

    public MaterialItemData(int id, int fragmentNum, String materialName, String coverImgUrl)
    {
        this.id = id;
        this.fragmentNum = fragmentNum;
        this.materialName = materialName;
        this.coverImgUrl = coverImgUrl;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. fragmentNum is not in the
     * parcel, so a copy read back keeps the default 0.
     */
    protected MaterialItemData(Parcel in)
    {
        materialName = in.readString();
        sortOrder = in.readInt();
        description = in.readString();
        version = in.readInt();
        author = in.readString();
        coverImgUrl = in.readString();
        md5 = in.readString();
        updateTime = in.readLong();
        downloadState = in.readInt();
        isNew = in.readInt();
        fileSize = in.readInt();
        packageName = in.readString();
        width = in.readInt();
        id = in.readInt();
        type = in.readInt();
        localPath = in.readString();
        status = in.readInt();
        extra = in.readString();
    }

    public int getFragmentNum()
    {
        return fragmentNum;
    }

    public String getCoverImgUrl()
    {
        return coverImgUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Any new field must be written here and read in the constructor at the same position, or
     * every later field reads the wrong bytes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {

        dest.writeString(materialName);
        dest.writeInt(sortOrder);
        dest.writeString(description);
        dest.writeInt(version);
        dest.writeString(author);
        dest.writeString(coverImgUrl);
        dest.writeString(md5);
        dest.writeLong(updateTime);
        dest.writeInt(downloadState);
        dest.writeInt(isNew);
        dest.writeInt(fileSize);
        dest.writeString(packageName);
        dest.writeInt(width);
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(localPath);
        dest.writeInt(status);
        dest.writeString(extra);
    }

    /**
     * Two items with id 7 are equal even when their names differ, which matches hashCode returning
     * id.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof MaterialItemData)
        {
            MaterialItemData value = (MaterialItemData) obj;
            return this.id == value.id;
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        return id;
    }

    /**
     * Numbers are quoted too, so id 7 appears as "id":"7".
     */
    @Override
    public String toString()
    {
        return "{\"materialName\":\"" +
                materialName + '\"' + "," +
                "\"fragmentNum\":\"" + fragmentNum + "\"" + "," +
                "\"coverImgUrl\":\"" +
                coverImgUrl + '\"' + "," +
                "\"id\":\"" +
                id + '\"' +
                '}';

    }
}

/*
 * Gson-mapped holder for one conversation entry: id, picture URL, integer priority, start date,
 * subject id and title. Each value is read from the JSON key of the same name. Strings stay null
 * and priority stays 0 when a key is missing, and startDate is kept as raw text with no parsing.
 */
package app.shop;

import com.google.gson.annotations.SerializedName;

public class SupportTicket {
    @SerializedName("conversationId")
    private String conversationId;
    @SerializedName("picUrl")
    private String picUrl;
    /**
     * An int, so a JSON value here that is not a number makes Gson fail while parsing the whole
     * object.
     */
    @SerializedName("priority")
    private int priority;
    @SerializedName("startDate")
    private String startDate;
    @SerializedName("subjectId")
    private String subjectId;
    @SerializedName("title")
    private String title;

    public String getConversationId() {
        return conversationId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public String getTitle() {
        return title;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

/*
 * Gson-mapped vote reply with the shop's up and down vote counts and a result_code, exposed
 * read-only through getters.
 */
package hu.lantevio.android.sundayopen.restapi.beans;

import com.google.gson.annotations.SerializedName;

public class VoteResult {

    @SerializedName("vote_up")
    private int voteUp;

    @SerializedName("vote_down")
    private int voteDown;

    @SerializedName("result_code")
    private int resultCode;

    public int getVoteUp() {
        return voteUp;
    }

    public int getVoteDown() {
        return voteDown;
    }

    public int getResultCode() {
        return resultCode;
    }

}

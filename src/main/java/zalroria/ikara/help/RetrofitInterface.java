/*
 * Declares the single POST call, whose request JSON travels as the form field named parameters.
 */
package zalroria.ikara.help;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrofitInterface {
    @FormUrlEncoded
    @POST("/web.GetTutorialVideos")
    Call<GetTutorialVideosResponse> getTutorialVideos(@Field("parameters") String parameters);
}

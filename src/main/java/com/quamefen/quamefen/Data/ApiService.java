/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Retrofit builds the
 * implementation at runtime, and each method returns an unsent Call that the caller must execute
 * or enqueue. Three request styles appear: GET with URL query parameters, POST with one body
 * written by the Retrofit instance's converter, and multipart POST where each RequestBody becomes
 * a named form part and an optional PartMap adds more parts. Replies are parsed into Gson
 * JsonObject or JsonArray trees, except two that stay raw ResponseBody. Paths are relative and
 * resolve against the base URL the Retrofit instance was built with, and the interface keeps no
 * state.
 */
package com.quamefen.quamefen.Data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

/**
 * Methods hold no state, so one generated instance can be shared across screens. Each returned
 * Call can run only once; a second execute or enqueue throws IllegalStateException, so use clone()
 * to retry a request.
 */
public interface ApiService {

    /**
     * Doubles become query text through String.valueOf, so a latitude of 41.65 is sent as
     * lat=41.65. Longitude goes under the key "long", the same key used by every other coordinate
     * query in this interface, whether the value is passed as a double or a String.
     */
    @GET("weather/getWeather.php")
    Call<JsonObject> getWeather(@Query("lat") double lat,@Query("long") double lon,@Query("lang") String lang);

    //USER

    @GET("user/addUser.php")
    Call<JsonObject> register(@Query("usuario") String usuario,@Query("pass") String pass,@Query("nombre") String nombre,@Query("apellidos") String apellidos,@Query("idmunicipio") String idmunicipio,@Query("platform") String platform,@Query("googleToken") String googleToken,@Query("lang") String lang,@Query("idclon") int idclon);

    /**
     * The JsonObject is written as the request body by the converter. Passing null makes Retrofit
     * throw IllegalArgumentException while building the request, so nothing is sent.
     */
    @POST("user/login.php")
    Call<JsonObject> login(@Body JsonObject object);

    /**
     * Query keys come from the annotation, not the Java name. This call sends its numeric value as
     * clon, while register and several follower calls send the same kind of value as idclon. Keep
     * each endpoint's key exactly as written. A null String argument makes Retrofit leave that
     * query parameter out of the URL.
     */
    @GET("user/getUserStadistics.php")
    Call<JsonArray>getUserStadistics(@Query("idUser") String idUser,@Query("lang") String lang,@Query("clon") int clon);

    /**
     * Uses the same keys as the statistics call above plus idSport, in a different parameter
     * order. Retrofit binds by annotation, so only callers passing arguments by position must
     * follow this order.
     */
    @GET("user/getUserStadisticsBySport.php")
    Call<JsonArray>getUserStadisticsBySport(@Query("lang") String lang,@Query("idUser") String idUser,@Query("idSport") String idSport,@Query("clon") int clon);

    /**
     * Each part is a prebuilt RequestBody, so the caller picks its content type and encoding. A
     * null part is skipped rather than sent empty. The reply is parsed as a JsonArray, so a JSON
     * object answer fails conversion and the call ends in failure instead of a response.
     */
    @Multipart
    @POST("user/updateToken.php")
    Call<JsonArray> updateToken(@Part("user") RequestBody user, @Part("platform") RequestBody platform,@Part("token") RequestBody token,@Part("clon") RequestBody clon);

    /**
     * The PartMap adds one part per entry, with the map key as the part name. Retrofit throws
     * IllegalArgumentException for a null map or a null key or value, so pass an empty map when
     * there is nothing extra to send. Parts are written in parameter order, so map entries follow
     * userId, lang and clon.
     */
    @Multipart
    @POST("user/updateUserImage.php")
    Call<JsonObject> updateUserImage(@Part("userId") RequestBody id, @Part("lang") RequestBody lang,@Part("clon") RequestBody clon,  @PartMap Map<String, RequestBody> data);

    /**
     * Takes the same JsonObject body style as login. Any field names inside the object are set by
     * the caller, not by this interface.
     */
    @POST("user/fbLogin.php")
    Call<JsonObject> fbLogin(@Body JsonObject object);

    /**
     * The Accept header here applies only to this request. The reply stays a raw ResponseBody,
     * which the caller must close after reading so OkHttp can release the connection. Latitude and
     * longitude travel as parts named lat and long, with longitude bound from the Java parameter
     * longitude.
     */
    @Headers("Accept: */*")
    @Multipart
    @POST("location/addApp")
    Call<ResponseBody> sendLocationQuiron(@Part("location_id") RequestBody location_id, @Part("number") RequestBody number, @Part("lat") RequestBody lat, @Part("long") RequestBody longitude, @Part("precision") RequestBody precision, @Part("source") RequestBody source,@Part("sql_id") RequestBody sql_id);

    /**
     * Shares the sql_id and number part names and the Accept header with the location upload
     * above. Unlike that call, its reply is parsed into a JsonObject rather than left raw.
     */
    @Headers("Accept: */*")
    @Multipart
    @POST("location/addAppPhone")
    Call<JsonObject> sendPhoneQuiron(@Part("sql_id") RequestBody sql_id, @Part("number") RequestBody number);

    @POST("user/updatePassword.php")
    Call<JsonObject> updatePassword(@Body JsonObject object);

    @GET("user/active/resendActivationMail.php")
    Call<JsonObject> resendActivateMail(@Query("email") String email, @Query("lang") String lang, @Query("clon") int clon);

    /**
     * Accepts any JsonElement, not only a JsonObject, so an array or primitive given by the caller
     * is written as the body unchanged.
     */
    @POST("user/updateUser.php")
    Call<JsonObject> updateUser(@Body JsonElement object);

    @POST("user/updatePublicProfile.php")
    Call<JsonObject> updateUserPrivate(@Body JsonObject object);

    /**
     * Sends only idusuario, with no language or numeric clon key. A null id removes the only query
     * parameter and requests the bare path.
     */
    @GET("user/getUser.php")
    Call<JsonObject> getUser(@Query("idusuario") String idusuario);

    @POST("user/change_password.php")
    Call<JsonObject> recoverPassword(@Body JsonObject object);

    //MENU

    @GET("menu/getMenu.php")
    Call<JsonArray> getMenu(@Query("lang") String lang,@Query("idprovincia") String idprovincia,@Query("idccaa") String idccaa,@Query("idpais") String idpais,@Query("clon") int clon);

    /**
     * Takes the same query keys and types as getMenu. Only the path differs, so switching between
     * the two endpoints needs no change to the arguments.
     */
    @GET("menu/getMapMenu2.php")
    Call<JsonArray> getMapMenu(@Query("lang") String lang,@Query("idprovincia") String idprovincia,@Query("idccaa") String idccaa,@Query("idpais") String idpais,@Query("clon") int clon);

    @GET("menu/getMunicipios.php")
    Call<JsonArray> getAllMunicipios(@Query("lang") String lang,@Query("clon") int clon);

    /**
     * Has the same arguments and keys as getAllMunicipios above; only the requested path differs.
     */
    @GET("menu/getMunicipiosNew.php")
    Call<JsonArray> getMunicipios(@Query("lang") String lang,@Query("clon") int clon);

    //POINTS

    @GET("points/getPoints.php")
    Call<JsonArray> getPoints(@Query("lang") String lang, @Query("offset") int offset, @Query("idsubcat") String idsubcat, @Query("idusuario") String idusuario, @Query("idprovincia") String idprovincia, @Query("idccaa") String ididccaa, @Query("idpais") String idpais, @Query("filtro") String filtro, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    /**
     * The Java parameter ididccaa is sent under the key idccaa. Latitude and longitude are Strings
     * here, so the caller controls their format, for example "41.650000", unlike getWeather.
     * offset is a primitive int and is always present, for example offset=0.
     */
    @GET("points/getMapPoints.php")
    Call<JsonArray> getMapPoints(@Query("lang") String lang,@Query("offset") int offset, @Query("idsubcat") String idsubcat, @Query("idusuario") String idusuario, @Query("idprovincia") String idprovincia, @Query("idccaa") String ididccaa, @Query("idpais") String idpais, @Query("filtro") String filtro, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    /**
     * A null idusuario drops that key from the URL while the other keys are still sent. lat and
     * long are passed through as the caller formatted them.
     */
    @GET("points/getPoint.php")
    Call<JsonObject> getPoint(@Query("lang") String lang, @Query("idpunto") String idpunto, @Query("idusuario") String idusuario, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    //ROUTES

    @GET("routes/getRoutes.php")
    Call<JsonArray> getRoutes(@Query("lang") String lang, @Query("offset") int offset, @Query("idsubcat") String idsubcat, @Query("idusuario") String idusuario, @Query("idprovincia") String idprovincia, @Query("idccaa") String ididccaa, @Query("idpais") String idpais, @Query("filtro") String filtro, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    /**
     * Fetches one route by idruta, but the reply is parsed as a JsonArray, so callers read the
     * route from array elements.
     */
    @GET("routes/getRoute.php")
    Call<JsonArray> getRouteDetail(@Query("lang") String lang, @Query("idruta") String idruta, @Query("idusuario") String idusuario,@Query("clon") int clon);

    /**
     * Here the coordinates are doubles, unlike the String coordinates of the list calls, so
     * String.valueOf decides their text form. sport is a free String passed through unchanged.
     */
    @GET("routes/getPlacesRoute.php")
    Call<JsonArray> getPlacesRoute(@Query("lat") double lat, @Query("long") double lon, @Query("sport") String sport,@Query("lang") String lang, @Query("clon") int clon);

    /**
     * Every field is its own part. A null RequestBody, for example for idmantenimiento or score,
     * leaves that part out of the form rather than sending an empty value. Map entries come last
     * because the PartMap is the final parameter.
     */
    @Multipart
    @POST("routes/updateRoute.php")
    Call<JsonObject> editRoute(@Part("idusuario") RequestBody idusuario, @Part("idruta") RequestBody idruta, @Part("nombre")  RequestBody nombre, @Part("descripcion") RequestBody descripcion,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon,@Part("isPublic") RequestBody isPublic,@Part("score") RequestBody score,@Part("idmantenimiento") RequestBody idmantenimiento,  @PartMap Map<String, RequestBody> data);

    /**
     * The HashMap is serialized by the converter as a JSON object keyed by its entries. Value
     * types are whatever the caller stores, so nested maps or lists become nested JSON.
     */
    @POST("routes/sendStats.php")
    Call<JsonObject> sendRouteStats(@Body HashMap<String, Object> object);

    @POST("routes/deleteRoute.php")
    Call<JsonObject> deleteRoute(@Body JsonObject object);


    //EVENTS
    @GET("events/getEvents.php")
    Call<JsonArray> getEvents(@Query("lang") String lang, @Query("idsubcat") String idsubcat, @Query("idusuario") String idusuario, @Query("idprovincia") String idprovincia, @Query("idccaa") String ididccaa, @Query("idpais") String idpais, @Query("filtro") String filtro,@Query("clon") int clon);

    /**
     * Event detail takes coordinates as Strings under lat and long, like the point and travel
     * detail calls. It sends no idusuario key.
     */
    @GET("events/getEvent.php")
    Call<JsonObject> getEvent(@Query("lang") String lang, @Query("idevento") String idevento, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    //FAVORITES
    @POST("favorites/setFavorite.php")
    Call<JsonObject> setFavorite(@Body JsonObject object);

    /**
     * Favorites are read through POST, so the filter fields travel in the JSON body instead of the
     * URL, and a null body throws before sending.
     */
    @POST("favorites/getFavorites.php")
    Call<JsonObject> getFavorites(@Body JsonObject object);

    //FOLLOWERS
    @POST("followers/requestFollower.php")
    Call<JsonObject> requestFollower(@Body JsonObject object);

    @POST("followers/responseFollower.php")
    Call<JsonObject> responseFollower(@Body JsonObject object);

    @POST("followers/deleteFollower.php")
    Call<JsonObject> deleteFollower(@Body JsonObject object);

    /**
     * Sends the numeric value as idclon. The sibling getUserFollowers sends the same Java-side
     * value as clon, so the two calls are not interchangeable on the wire.
     */
    @GET("followers/getFollowers.php")
    Call<JsonArray> getFollowers(@Query("idusuario") String idusuario,@Query("idusuariopeticion") String idusuariopeticion,@Query("lang") String lang,@Query("idclon") int idclon);

    @GET("followers/getUserFollowers.php")
    Call<JsonArray> getUserFollowers(@Query("idusuario") String idusuario,@Query("idusuariopeticion") String idusuariopeticion,@Query("lang") String lang,@Query("clon") int clon);

    /**
     * Uses the same four keys as getFollowers, including idclon; only the path differs.
     */
    @GET("followers/getFollowRequests.php")
    Call<JsonArray> getFollowRequests(@Query("idusuario") String idusuario,@Query("idusuariopeticion") String idusuariopeticion,@Query("lang") String lang,@Query("idclon") int idclon);

    @GET("followers/getFollowing.php")
    Call<JsonArray> getFollowing(@Query("idusuario") String idusuario,@Query("idusuariopeticion") String idusuariopeticion,@Query("lang") String lang,@Query("idclon") int idclon);

    @POST("followers/stopFollow.php")
    Call<JsonObject> stopFollow(@Body JsonObject object);

    /**
     * The Java parameter idUser is sent under the key userId. target is a free String, and a null
     * target omits the key.
     */
    @GET("followers/getAllUsers.php")
    Call<JsonArray>getUsers(@Query("userId") String idUser, @Query("target") String target,@Query("lang") String lang,@Query("clon") int clon);

    //FRIENDS
    @POST("friends/requestFriend.php")
    Call<JsonObject> requestFriend(@Body JsonObject object);

    @POST("friends/responseFriend.php")
    Call<JsonObject> responseFriend(@Body JsonObject object);

    @POST("friends/deleteFriend.php")
    Call<JsonObject> deleteFriend(@Body JsonObject object);

    /**
     * Here the key is idUser with capital U, while the follower calls above use idusuario. Match
     * the key each endpoint expects.
     */
    @GET("friends/getFriends.php")
    Call<JsonArray>getFriends(@Query("idUser") String idUser, @Query("lang") String lang,@Query("clon") int clon);

    /**
     * Sends idUser and idPartner together. A null idPartner removes that key while the request
     * still goes out.
     */
    @GET("friends/getFriendDetails.php")
    Call<JsonObject>getFriend(@Query("idUser") String idUser,@Query("idPartner") String idPartner,@Query("lang") String lang,@Query("clon") int clon);

    //CHAT
    @Multipart
    @POST("chat2/sendGroupMessage.php")
    Call<JsonObject>sendMessage(@Part("userId") RequestBody userId,@Part("chatId") RequestBody chatId,@Part("text") RequestBody text,@Part("clon") RequestBody clon);

    /**
     * Like sendRouteStats, the caller-built map becomes the JSON body, so the field names are set
     * entirely by the caller.
     */
    @POST("chat2/sendGroupNotifications.php")
    Call<JsonObject>sendGroupNotifications(@Body HashMap<String, Object> object);

    //NOTIFICATIONS
    @GET("notifications/getNotifications.php")
    Call<JsonObject>getNotifications(@Query("idusuario") String idUser,@Query("idclon") int clon,@Query("lastId") String lastId);

    /**
     * Deletion uses GET, so every identifying value, including idnotificacion, travels in the URL.
     * A null lastId-style String is simply left out.
     */
    @GET("notifications/deleteNotifications.php")
    Call<JsonObject>deleteNotifications(@Query("idusuario") String idUser,@Query("idclon") int clon,@Query("idnotificacion") String idnotificacion);

    /**
     * The Java parameter clon becomes the multipart part named idclon, matching the query key used
     * by the two notification GETs around it.
     */
    @Multipart
    @POST("notifications/sendNotifications.php")
    Call<JsonObject>sendNotifications(@Part("idusuario") RequestBody idusuario,@Part("titulo") RequestBody titulo,@Part("mensaje") RequestBody mensaje,@Part("idclon") RequestBody clon);

    @GET("notifications/getNumberNotifications.php")
    Call<JsonObject> getNumberNotifications(@Query("idusuario") String idUser,@Query("idclon") int clon);

    //NEWS

    @GET("news/getNewsPages.php")
    Call<JsonObject> getNews(@Query("lang") String lang,@Query("idUser") String idUser,@Query("lastId") String lastId,@Query("clon") int clon,@Query("offset") int offset);

    /**
     * Has the same query shape as getNews. lastId is a String that is omitted when null, while
     * offset is a primitive and always sent.
     */
    @GET("news/getNewsPagesFriends.php")
    Call<JsonObject> getNewsFriends(@Query("lang") String lang,@Query("idUser") String idUser,@Query("lastId") String lastId,@Query("clon") int clon,@Query("offset") int offset);

    @GET("news/getNewComments.php")
    Call<JsonArray> getNewComments(@Query("idnoticia") String idnoticia,@Query("lang") String lang,@Query("offset") int offset);

    /**
     * Has the same keys as getNewComments. offset is always present, so a caller paging through
     * likes sends offset=0 for the start.
     */
    @GET("news/getNewLikes.php")
    Call<JsonArray> getNewLikes(@Query("idnoticia") String idnoticia,@Query("lang") String lang,@Query("offset") int offset);

    @POST("news/sendNewComment.php")
    Call<JsonObject> sendNewComment(@Body JsonObject object);

    @POST("news/addCommentNew.php")
    Call<JsonObject> addComment(@Body JsonObject object);

    @POST("news/removeShare.php")
    Call<JsonObject> deleteShare(@Body JsonObject object);

    @POST("news/deleteNewComment.php")
    Call<JsonObject> deleteComment(@Body JsonObject object);

    /**
     * The seven reference parts from idruta to idviaje are independent. Any passed as null are
     * left out of the form. PartMap entries are written after comentario, lang and clon.
     */
    @Multipart
    @POST("news/publishNew.php")
    Call<JsonObject> shareImage(@Part("idUser") RequestBody idUser,@Part("idruta") RequestBody idruta,@Part("idpunto") RequestBody idpunto,@Part("idevento") RequestBody idevento,@Part("idgrupo") RequestBody idgrupo,@Part("idquedada") RequestBody idquedada,@Part("idviaje") RequestBody idviaje,@Part("comentario") RequestBody comentario,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon, @PartMap Map<String, RequestBody> data);

    /**
     * The PartMap sits between clon and idnoticia, so map parts are written before idnoticia and
     * removedFiles in the body. The removedFiles value is whatever single RequestBody the caller
     * builds.
     */
    @Multipart
    @POST("news/publishEdit.php")
    Call<JsonObject> editNew(@Part("idUser") RequestBody idUser,@Part("idruta") RequestBody idruta,@Part("idpunto") RequestBody idpunto,@Part("idevento") RequestBody idevento,@Part("idgrupo") RequestBody idgrupo,@Part("idquedada") RequestBody idquedada,@Part("idviaje") RequestBody idviaje,@Part("comentario") RequestBody comentario,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon, @PartMap Map<String, RequestBody> data,@Part("idnoticia") RequestBody idNoticia,@Part("removedFiles") RequestBody removedFiles);

    @POST("news/share.php")
    Call<JsonObject> shareNew(@Body JsonObject object);

    /**
     * route and route_stats are each one part whose content the caller serializes beforehand. Map
     * entries are written last, after idmantenimiento.
     */
    @Multipart
    @POST("routes/createRoute.php")
    Call<JsonObject> createRoute(@Part("user") RequestBody user, @Part("route") RequestBody route, @Part("route_stats") RequestBody route_stats,@Part("isPublic") RequestBody isPublic,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon,@Part("idmantenimiento") RequestBody idmantenimiento,  @PartMap Map<String, RequestBody> data);

    /**
     * offset comes first in the Java signature. Callers passing positionally must put the int
     * before lastId and both user ids.
     */
    @GET("news/getUserNews.php")
    Call<JsonObject> getUserNews(@Query("offset") int offset,@Query("lastId") String lastId,  @Query("idUser") String idUser, @Query("idUserRequest") String idUserRequest,@Query("clon") int clon);


    //GROUPS
    @GET("groups/getGroupsListNewTest.php")
    Call<JsonArray>getGroups(@Query("idUser") String idUser, @Query("lang") String lang,@Query("clon") int clon);

    /**
     * Matches createGroup part for part, plus groupId after userId. users is a single part, so any
     * list of members must already be encoded into one RequestBody.
     */
    @Multipart
    @POST("groups/editGroup.php")
    Call<JsonObject> editGroup(@Part("userId") RequestBody userId,@Part("groupId") RequestBody groupId,@Part("titulo") RequestBody titulo,@Part("descripcion") RequestBody descripcion,@Part("privado") RequestBody privado,@Part("users") RequestBody users,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon, @PartMap Map<String, RequestBody> data);

    @Multipart
    @POST("groups/createGroup.php")
    Call<JsonObject> createGroup(@Part("userId") RequestBody userId,@Part("titulo") RequestBody titulo,@Part("descripcion") RequestBody descripcion,@Part("privado") RequestBody privado,@Part("users") RequestBody users,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon, @PartMap Map<String, RequestBody> data);

    @POST("groups/adminResponse.php")
    Call<JsonObject>responsePrivateGroupRequest(@Body JsonObject object);

    @POST("groups/entryRequest.php")
    Call<JsonObject>sendRequestPrivateGroup(@Body JsonObject object);

    @POST("groups/addUserToGroup.php")
    Call<JsonObject>addUserToGroup(@Body JsonObject object);

    /**
     * A POST whose reply is parsed as a JsonArray; a JSON object reply fails conversion.
     */
    @POST("groups/getPendingRequests.php")
    Call<JsonArray>getPendingRequestsGroup(@Body JsonObject object);

    /**
     * The single-group fetch sends idGroup with idUser, lang and clon, and a null idGroup drops
     * that key.
     */
    @GET("groups/getGroup.php")
    Call<JsonObject>getGroup(@Query("idUser") String idUser, @Query("idGroup") String idGroup,@Query("lang") String lang,@Query("clon") int clon);

    @GET("groups/getPublicGroupsList.php")
    Call<JsonArray>getPublicGroups(@Query("idUser") String idUser, @Query("lang") String lang,@Query("clon") int clon);

    /**
     * Has the same keys as getPublicGroups; only the path differs.
     */
    @GET("groups/getAllGroups.php")
    Call<JsonArray>getAllGroups(@Query("idUser") String idUser, @Query("lang") String lang,@Query("clon") int clon);


    @POST("groups/exitGroup.php")
    Call<JsonObject>exitGroup(@Body JsonObject object);

    //MEETINGS

    @Multipart
    @POST("meetings/createMeeting.php")
    Call<JsonObject> sendMeeting(@Part("user") RequestBody user, @Part("route") RequestBody route,@Part("quedada") RequestBody quedada, @Part("route_stats") RequestBody route_stats,@Part("isPublic") RequestBody isPublic,@Part("lang") RequestBody lang,@Part("clon") RequestBody clon, @PartMap Map<String, RequestBody> data);

    @GET("meetings/getQuedadas.php")
    Call<JsonArray> getQuedadas(@Query("idUser") String idUser,@Query("lang") String lang,@Query("clon") int clon);

    /**
     * Adds idGroup before idUser to the getQuedadas keys. Binding is by annotation, so the Java
     * order only matters to positional callers.
     */
    @GET("meetings/getQuedadasByGroup.php")
    Call<JsonArray> getQuedadasByGroup(@Query("idGroup") String idGroup, @Query("idUser") String idUser,@Query("lang") String lang,@Query("clon") int clon);

    @POST("meetings/inscription.php")
    Call<JsonObject>inscription(@Body JsonObject object);

    @POST("meetings/deleteInscription.php")
    Call<JsonObject>deleteInscription(@Body JsonObject object);

    /**
     * A POST with a JSON body whose reply is a JsonArray, unlike the other meeting POSTs, which
     * return a JsonObject.
     */
    @POST("meetings/updateLocation.php")
    Call<JsonArray>updateLocation(@Body JsonObject object);

    /**
     * Lives under a different path folder from the meeting calls but uses the same JsonObject body
     * style.
     */
    @POST("assistance/getAssistance.php")
    Call<JsonObject>getAssistance(@Body JsonObject object);

    /**
     * The PartMap sits after lang, so map entries are written before idRuta and the schedule
     * parts. The Java parameter trackUrl is sent as the part track_url. Dates and times are
     * whatever text the caller put in each RequestBody.
     */
    @Multipart
    @POST("meetings/createQuedada.php")
    Call<JsonObject>createQuedada(@Part("userId") RequestBody userId,@Part("titulo") RequestBody titulo,@Part("descripcion") RequestBody descripcion,@Part("lang") RequestBody lang,@PartMap Map<String, RequestBody> data,@Part("idRuta") RequestBody idRuta,@Part("idDeporte") RequestBody idDeporte,@Part("idGrupo") RequestBody idGrupo,@Part("horaInicio") RequestBody horaInicio,@Part("horaFin") RequestBody horaFin,@Part("fecha") RequestBody fecha,@Part("maxParticipantes") RequestBody maxParticipantes,  @Part("users") RequestBody users,@Part("clon") RequestBody clon,@Part("track_url") RequestBody trackUrl);

    /**
     * Every identifier is a multipart part, not a query. A null idGrupo leaves that part out while
     * the others are still sent.
     */
    @Multipart
    @POST("meetings/deleteQuedada.php")
    Call<JsonObject>deleteMeeting(@Part("quedadaId") RequestBody quedadaId,@Part("userId") RequestBody userId,@Part("idGrupo") RequestBody idGrupo,@Part("clon") RequestBody clon);

    /**
     * Has the same parts and order as createQuedada, with quedadaId added first. Keep both
     * signatures aligned when adding a field.
     */
    @Multipart
    @POST("meetings/editQuedada.php")
    Call<JsonObject>editQuedada(@Part("quedadaId") RequestBody quedadaId,@Part("userId") RequestBody userId,@Part("titulo") RequestBody titulo,@Part("descripcion") RequestBody descripcion,@Part("lang") RequestBody lang,@PartMap Map<String, RequestBody> data,@Part("idRuta") RequestBody idRuta,@Part("idDeporte") RequestBody idDeporte,@Part("idGrupo") RequestBody idGrupo,@Part("horaInicio") RequestBody horaInicio,@Part("horaFin") RequestBody horaFin,@Part("fecha") RequestBody fecha,@Part("maxParticipantes") RequestBody maxParticipantes,@Part("users") RequestBody users,@Part("clon") RequestBody clon,@Part("track_url") RequestBody trackUrl);





    //MAINTENANCE
    @POST("maintenance/getMaintenance.php")
    Call<JsonArray>getMaintenance(@Body JsonObject object);

    @POST("maintenance/deleteBike.php")
    Call<JsonObject>deleteBike(@Body JsonObject object);

    @POST("maintenance/deleteBikeComponent.php")
    Call<JsonObject>deleteBikeComponent(@Body JsonObject object);


    /**
     * Numbers and dates, such as kmsiniciales or fechacompra, are sent as text the caller formats,
     * for example "1200". There is no numeric conversion here. Map entries follow lang because the
     * PartMap is last.
     */
    @Multipart
    @POST("maintenance/addBikeWithImage.php")
    Call<JsonObject> addBike(@Part("idusuario") RequestBody idusuario, @Part("clon") RequestBody clon, @Part("nombre")  RequestBody nombre, @Part("objeto") RequestBody objeto,@Part("marca") RequestBody marca,@Part("modelo") RequestBody modelo,@Part("material") RequestBody material,@Part("fechacompra") RequestBody fechacompra,@Part("kmsiniciales") RequestBody kmsiniciales,@Part("kmrecorridos") RequestBody kmrecorridos,@Part("kmrevision") RequestBody kmrevision,@Part("fecharevision") RequestBody fecharevision,@Part("fechaultimarevision") RequestBody fechaultimarevision,@Part("nueva") RequestBody nueva,@Part("actividades") RequestBody actividades,@Part("lang") RequestBody lang, @PartMap Map<String, RequestBody> data);

    /**
     * Has the same parts as addBike, with idmantenimiento added first. A null RequestBody for any
     * field drops that part from the form.
     */
    @Multipart
    @POST("maintenance/editBikeWithImage.php")
    Call<JsonObject> editBike(@Part("idmantenimiento") RequestBody idmantenimiento,@Part("idusuario") RequestBody idusuario, @Part("clon") RequestBody clon, @Part("nombre")  RequestBody nombre, @Part("objeto") RequestBody objeto,@Part("marca") RequestBody marca,@Part("modelo") RequestBody modelo,@Part("material") RequestBody material,@Part("fechacompra") RequestBody fechacompra,@Part("kmsiniciales") RequestBody kmsiniciales,@Part("kmrecorridos") RequestBody kmrecorridos,@Part("kmrevision") RequestBody kmrevision,@Part("fecharevision") RequestBody fecharevision,@Part("fechaultimarevision") RequestBody fechaultimarevision,@Part("nueva") RequestBody nueva,@Part("actividades") RequestBody actividades,@Part("lang") RequestBody lang, @PartMap Map<String, RequestBody> data);

    @POST("maintenance/addBikeComponent.php")
    Call<JsonObject> addBikeComponent(@Body JsonObject object);

    /**
     * Uses the same body style as addBikeComponent; only the path differs.
     */
    @POST("maintenance/editBikeComponent.php")
    Call<JsonObject> editBikeComponent(@Body JsonObject object);

    //PYRENEES

    @Multipart
    @POST("pyrenees/reservar.php")
    Call<JsonObject> reservarPyrenees(@Part("idusuario") RequestBody idusuario, @Part("usuario_mail") RequestBody usuarioMail, @Part("usuario_nombre")  RequestBody usuarioNombre, @Part("email") RequestBody email,@Part("fecha_inicio") RequestBody fechaInicio,@Part("fecha_fin") RequestBody fechaFin,@Part("comentario") RequestBody comentario,@Part("pass_code") RequestBody passCode,@Part("pass_date") RequestBody passDate,@Part("idclon") RequestBody idclon,@Part("lang") RequestBody lang);

    /**
     * Has identical part names and types to activarPassport below; only the path decides which
     * endpoint is reached.
     */
    @Multipart
    @POST("user/activePass.php")
    Call<JsonObject> activePassport(@Part("code") RequestBody code, @Part("idUser") RequestBody idUser, @Part("lang")  RequestBody lang, @Part("clon") RequestBody clon);

    @Multipart
    @POST("pyrenees/activarPass.php")
    Call<JsonObject> activarPassport(@Part("code") RequestBody code, @Part("idUser") RequestBody idUser, @Part("lang")  RequestBody lang, @Part("clon") RequestBody clon);

    /**
     * Sends a single query key, idclon, bound from the Java parameter clon.
     */
    @GET("tutorial/getTutorial.php")
    Call<JsonArray>getTutorial(@Query("idclon") int clon);

    //STRAVA

    @POST("strava/checkIfRouteExists.php")
    Call<JsonObject>checkIfStravaRouteExists(@Body JsonObject object);

    //GARMIN_PROD
    @POST("request_token")
    Call<ResponseBody>getGarminConnectUrl();

    @POST("garmin_prod/getGarminUserId.php")
    Call<JsonObject>getGarminUserId(@Body JsonObject object);

    /**
     * Like the neighbouring calls in this group, it posts a caller-built JsonObject. Token fields
     * inside it are not shaped by this interface.
     */
    @POST("garmin_prod/garminToken.php")
    Call<JsonObject>getGarminToken(@Body JsonObject object);

    @POST("garmin_prod/garminDeleteToken.php")
    Call<JsonObject>deleteGarminConnection(@Body JsonObject object);

    //BLOCK
    @POST("block/blockUser.php")
    Call<JsonObject>blockUser(@Body JsonObject object);

    //REPORT

    @POST("report/report.php")
    Call<JsonObject>sendReport(@Body JsonObject object);

    //INTERACCIONES
    @POST("interacciones/interacciones.php")
    Call<JsonObject>sendAction(@Body JsonObject object);

    //VIAJES

    @GET("travels/getViajes.php")
    Call<JsonArray>getTravels(@Query("lang") String lang, @Query("offset") int offset, @Query("idsubcat") String idsubcat, @Query("idusuario") String idusuario, @Query("idprovincia") String idprovincia, @Query("idccaa") String ididccaa, @Query("idpais") String idpais, @Query("filtro") String filtro, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    /**
     * The Java parameter idViaje is sent as idviaje. Coordinates are Strings under lat and long,
     * as in the list call getTravels.
     */
    @GET("travels/getViaje.php")
    Call<JsonObject>getTravel(@Query("lang") String lang, @Query("idviaje") String idViaje, @Query("idusuario") String idusuario, @Query("lat") String lat, @Query("long") String lon,@Query("clon") int clon);

    //ANALYTICS
    @POST("analytics/visita.php")
    Call<JsonObject>analytics(@Body JsonObject object);

    //ERRORS
    @POST("errors/errors.php")
    Call<JsonObject>errors(@Body JsonObject object);

    //BANNERS
    @GET("banners/getBanner.php")
    Call<JsonObject>getBanners(@Query("email") String email,@Query("clon") int clon,@Query("platform") String platform,@Query("version") String version,@Query("lang") String lang);

    //CONFIG
    @GET("config/getConfig.php")
    Call<JsonObject>getConfig(@Query("lang") String lang,@Query("idclon") int idClon,@Query("idusuario") String idUsuario);

}

// Endpoints of the stand-in server (StubServer): the club backend's paths the app calls, plus Strava, Garmin, the SOS service and the chat host.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static server.StubServer.*;

class Api {
    private static final int PAGE = 20, NEWS_PAGE = 10, CHAT_PAGE = 20;
    private final StubServer sv;

    Api(StubServer sv) {
        this.sv = sv;
        sv.all("routes").forEach(Api::ends);
    }

    void register(Map<String, Handler> m) {
        m.put("config/getConfig.php", this::getConfig);
        m.put("weather/getWeather.php", this::weather);
        m.put("tutorial/getTutorial.php", r -> sv.db.get("tutorial").deepCopy());
        m.put("banners/getBanner.php", this::banner);
        m.put("analytics/visita.php", r -> log("analytics", r));
        m.put("errors/errors.php", r -> log("errors", r));
        // users
        m.put("user/addUser.php", this::register);
        m.put("user/login.php", this::login);
        m.put("user/fbLogin.php", this::fbLogin);
        m.put("user/active/resendActivationMail.php", this::resendActivation);
        m.put("user/change_password.php", this::recoverPassword);
        m.put("user/updatePassword.php", this::updatePassword);
        m.put("user/updateUser.php", this::updateUser);
        m.put("user/updatePublicProfile.php", this::updatePrivate);
        m.put("user/updateUserImage.php", this::updateUserImage);
        m.put("user/updateToken.php", this::updateToken);
        m.put("user/getUser.php", r -> { JsonObject u = user(r.p("idusuario")); return u == null ? new Answer(404, o("message", "Usuario no encontrado")) : userView(u, ""); });
        m.put("user/getUserStadistics.php", this::stats);
        m.put("user/getUserStadisticsBySport.php", this::statsBySport);
        // menu, places
        m.put("menu/getMenu.php", r -> sv.db.get("menu").deepCopy());
        m.put("menu/getMapMenu2.php", r -> sv.db.get("mapMenu").deepCopy());
        m.put("menu/getMunicipios.php", r -> sv.db.get("locations").deepCopy());
        m.put("points/getPoints.php", r -> points(r, PAGE));
        m.put("points/getMapPoints.php", r -> points(r, Integer.MAX_VALUE));
        m.put("points/getPoint.php", r -> { JsonObject p = sv.byId("points", r.p("idpunto")); return p == null ? new Answer(404, o("message", "Punto no encontrado")) : pointView(p, r.p("idusuario"), d(r.p("lat")), d(r.p("long"))); });
        m.put("events/getEvents.php", this::events);
        m.put("events/getEvent.php", r -> { JsonObject e = sv.byId("events", r.p("idevento")); return e == null ? new Answer(404, o("message", "Evento no encontrado")) : eventView(e, r.p("idusuario")); });
        m.put("travels/getViajes.php", r -> ja(sv.all("travels").filter(t -> r.p("idsubcat").isEmpty() || s(t, "idsubcat").equals(r.p("idsubcat"))).map(t -> travelView(t, r.p("idusuario")))));
        m.put("travels/getViaje.php", r -> { JsonObject t = sv.byId("travels", r.p("idviaje")); return t == null ? new Answer(404, o("message", "Viaje no encontrado")) : travelView(t, r.p("idusuario")); });
        m.put("favorites/setFavorite.php", this::setFavorite);
        m.put("favorites/getFavorites.php", this::getFavorites);
        m.put("news/addCommentNew.php", this::ratePlace);
        // routes
        m.put("routes/getRoutes.php", this::routes);
        m.put("routes/getRoute.php", r -> { JsonObject t = sv.byId("routes", r.p("idruta")); return t == null || s(t, "eliminado").equals("1") ? new JsonArray() : ja(Stream.of(routeView(t, r.p("idusuario")))); });
        m.put("routes/getPlacesRoute.php", r -> placesNear(d(r.p("lat")), d(r.p("long")), 20));
        m.put("routes/createRoute.php", r -> saveRecordedRoute(r, null));
        m.put("meetings/createMeeting.php", r -> saveRecordedRoute(r, r.p("quedada")));
        m.put("routes/updateRoute.php", this::editRoute);
        m.put("routes/deleteRoute.php", this::deleteRoute);
        m.put("routes/sendStats.php", this::sendStats);
        m.put("tracks/*", this::gpx);
        // people
        m.put("followers/requestFollower.php", this::requestFollower);
        m.put("followers/responseFollower.php", this::responseFollower);
        m.put("followers/deleteFollower.php", r -> unfollow(r.p("idparent"), r.p("idUser"), "Has eliminado a este seguidor"));
        m.put("followers/stopFollow.php", r -> unfollow(r.p("idUser"), r.p("idparent"), "Has dejado de seguir a este usuario"));
        m.put("followers/getFollowers.php", r -> relations(r.p("idusuario"), f -> accepted(f) && s(f, "idusuariodestino").equals(r.p("idusuario")), r.p("idusuariopeticion")));
        m.put("followers/getFollowing.php", r -> relations(r.p("idusuario"), f -> accepted(f) && s(f, "idusuarioemisor").equals(r.p("idusuario")), r.p("idusuariopeticion")));
        m.put("followers/getFollowRequests.php", r -> relations(r.p("idusuario"), f -> !accepted(f), r.p("idusuariopeticion")));
        m.put("followers/getUserFollowers.php", r -> relations(r.p("idusuario"), f -> accepted(f) && s(f, "idusuariodestino").equals(r.p("idusuario")), r.p("idusuariopeticion")));
        m.put("followers/getAllUsers.php", this::findUsers);
        m.put("friends/getFriends.php", r -> relations(r.p("idUser"), this::accepted, r.p("idUser")));
        m.put("block/blockUser.php", r -> { sv.insert("blocks", o("idusuario", r.p("idusuario"), "idusuariodestino", r.p("idusuariodestino"), "fecha", now())); return o("message", "Usuario bloqueado"); });
        m.put("report/report.php", r -> { sv.insert("reports", o("idusuario", r.p("idusuario"), "idpublicacion", r.p("idpublicacion"), "idusuariodenunciado", r.p("idusuariodenunciado"), "fecha", now())); return o("message", "Gracias, revisaremos el contenido denunciado"); });
        // news
        m.put("news/getNewsPages.php", r -> feed(r, n -> visible(n, r.p("idUser"))));
        m.put("news/getNewsPagesFriends.php", r -> feed(r, n -> visible(n, r.p("idUser")) && (s(n, "idusuario").equals(r.p("idUser")) || follows(r.p("idUser"), s(n, "idusuario")))));
        m.put("news/getUserNews.php", r -> o("results", NEWS_PAGE, "news", ja(page(sv.all("news").filter(n -> s(n, "idusuario").equals(r.p("idUser"))), r.p("lastId"), NEWS_PAGE).stream().map(n -> newsView(n, r.p("idUserRequest"))))));
        m.put("news/publishNew.php", r -> publish(r, null));
        m.put("news/publishEdit.php", r -> publish(r, sv.byId("news", r.p("idnoticia"))));
        m.put("news/removeShare.php", this::removeShare);
        m.put("news/getNewComments.php", r -> ja(sv.all("newsComments").filter(c -> s(c, "idnoticia").equals(r.p("idnoticia"))).skip((long) d(r.p("offset"))).map(this::commentView)));
        m.put("news/sendNewComment.php", this::sendNewComment);
        m.put("news/deleteNewComment.php", this::deleteNewComment);
        m.put("news/getNewLikes.php", this::newLikes);
        m.put("interacciones/interacciones.php", this::sendAction);
        // groups and chat
        m.put("groups/getGroupsListNewTest.php", r -> ja(sv.all("groups").filter(g -> member(g, r.p("idUser"))).map(g -> groupView(g, r.p("idUser")))));
        m.put("groups/getPublicGroupsList.php", r -> ja(sv.all("groups").filter(g -> s(g, "privado").equals("0") && !member(g, r.p("idUser"))).map(g -> groupView(g, r.p("idUser")))));
        m.put("groups/getAllGroups.php", r -> ja(sv.all("groups").filter(g -> !member(g, r.p("idUser"))).map(g -> groupView(g, r.p("idUser")))));
        m.put("groups/getGroup.php", r -> { JsonObject g = sv.byId("groups", r.p("idGroup")); return g == null ? new Answer(404, o("message", "Grupo no encontrado")) : groupView(g, r.p("idUser")); });
        m.put("groups/createGroup.php", r -> saveGroup(r, null));
        m.put("groups/editGroup.php", r -> saveGroup(r, sv.byId("groups", r.p("groupId"))));
        m.put("groups/entryRequest.php", this::joinGroup);
        m.put("groups/addUserToGroup.php", this::joinGroup);
        m.put("groups/exitGroup.php", this::exitGroup);
        m.put("groups/getPendingRequests.php", r -> ja(sv.all("groupRequests").filter(q -> s(q, "idgrupo").equals(r.p("groupId"))).map(q -> user(s(q, "idusuario"))).filter(Objects::nonNull).map(u -> userView(u, r.p("userId")))));
        m.put("groups/adminResponse.php", this::answerGroupRequest);
        m.put("chats/getMessages", r -> messages(r.p("chatId"), ""));
        m.put("chats/getMessagesPage", r -> messages(r.p("chatId"), r.p("messageId")));
        m.put("chat2/sendGroupMessage.php", this::sendMessage);
        m.put("chat2/sendGroupNotifications.php", this::groupPush);
        // meetings
        m.put("meetings/getQuedadas.php", r -> ja(sv.all("meetings").filter(q -> canSee(q, r.p("idUser"))).map(q -> meetingView(q, r.p("idUser")))));
        m.put("meetings/getQuedadasByGroup.php", r -> ja(sv.all("meetings").filter(q -> s(q, "idgrupo").equals(r.p("idGroup"))).map(q -> meetingView(q, r.p("idUser")))));
        m.put("meetings/createQuedada.php", r -> saveMeeting(r, null));
        m.put("meetings/editQuedada.php", r -> saveMeeting(r, sv.byId("meetings", r.p("quedadaId"))));
        m.put("meetings/deleteQuedada.php", this::deleteMeeting);
        m.put("meetings/inscription.php", this::inscription);
        m.put("meetings/deleteInscription.php", r -> { JsonObject q = sv.byId("meetings", r.p("idquedada")); if (q == null) return new Answer(404, o("Message", "Quedada no encontrada")); q.add("inscritos", without(q.get("inscritos"), r.p("idUser"))); return o("Message", "Ya no estás apuntado a la quedada"); });
        m.put("meetings/updateLocation.php", this::updateLocation);
        // bikes
        m.put("maintenance/getMaintenance.php", r -> ja(sv.all("bikes").filter(b -> s(b, "idusuario").equals(r.p("idusuario"))).map(this::bikeView)));
        m.put("maintenance/addBikeWithImage.php", r -> saveBike(r, null));
        m.put("maintenance/editBikeWithImage.php", r -> saveBike(r, sv.byId("bikes", r.p("idmantenimiento"))));
        m.put("maintenance/deleteBike.php", this::deleteBike);
        m.put("maintenance/addBikeComponent.php", r -> saveComponent(r, false));
        m.put("maintenance/editBikeComponent.php", r -> saveComponent(r, true));
        m.put("maintenance/deleteBikeComponent.php", this::deleteComponent);
        // notifications
        m.put("notifications/getNotifications.php", this::notifications);
        m.put("notifications/getNumberNotifications.php", r -> o("results", sv.all("notifications").filter(n -> forUser(n, r.p("idusuario")) && !strings(n.get("leida")).contains(r.p("idusuario"))).count()));
        m.put("notifications/deleteNotifications.php", this::deleteNotification);
        m.put("notifications/sendNotifications.php", this::sendNotification);
        // passport, reservation
        m.put("pyrenees/activarPass.php", this::activatePassport);
        m.put("pyrenees/reservar.php", this::reserve);
        // Strava
        m.put("strava/checkIfRouteExists.php", this::stravaImported);
        m.put("oauth/token", this::stravaToken);
        // The sent access_token is echoed back even when no stored token matched, and only that
        // one token row is dropped. Strava instead rejects an unknown token with 401 and revokes
        // every token the athlete granted the app.
        m.put("oauth/deauthorize", r -> { sv.remove("stravaTokens", t -> s(t, "access_token").equals(r.p("access_token"))); return o("access_token", r.p("access_token")); });
        // Every valid token gets the same stored athlete here, unlike Strava, which returns the
        // athlete the token belongs to.
        m.put("api/v3/athlete", r -> stravaAuth(r) == null ? stravaDenied() : athlete());
        m.put("api/v3/athlete/activities", this::stravaActivities);
        m.put("activities/*/streams", this::stravaStream);
        // Garmin
        m.put("request_token", this::garminRequestToken);
        m.put("garmin_prod/garminToken.php", this::garminToken);
        m.put("garmin_prod/getGarminUserId.php", this::garminUserId);
        m.put("garmin_prod/garminDeleteToken.php", this::garminDelete);
        // SOS location service
        m.put("location/addApp", r -> sv.insert("sosLocations", o("location_id", r.p("location_id"), "number", r.p("number"), "lat", r.p("lat"), "long", r.p("long"), "precision", r.p("precision"), "source", r.p("source"), "sql_id", r.p("sql_id"), "fecha", now())).get("id").getAsString());
        m.put("location/addAppPhone", this::sosPhone);
    }

    // ---- users ----

    private JsonObject user(String id) { return id.isEmpty() ? null : sv.byId("users", id); }

    private JsonObject userByLogin(String email) {
        return sv.all("users").filter(u -> !email.trim().isEmpty() && s(u, "login").equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private static String name(JsonObject u) { return u == null ? "" : (s(u, "nombre") + " " + s(u, "apellidos")).trim(); }

    private JsonObject follow(String from, String to) {
        return sv.all("follows").filter(f -> s(f, "idusuarioemisor").equals(from) && s(f, "idusuariodestino").equals(to)).findFirst().orElse(null);
    }

    private boolean accepted(JsonObject f) { return f != null && s(f, "pendiente").equals("0"); }

    private boolean follows(String from, String to) { return accepted(follow(from, to)); }

    /** A user as the app reads it (NewUser), as seen by viewer: no password, counts and flags computed. */
    private JsonObject userView(JsonObject u, String viewer) {
        JsonObject v = u.deepCopy();
        String id = s(u, "id");
        for (String k : new String[]{"clave", "tokens", "fbToken", "activo"}) v.remove(k);
        if (!id.equals(viewer)) for (String k : new String[]{"login", "emergencias", "passportCode", "garmin_oauth_token", "garmin_oauth_token_secret"}) v.remove(k);
        v.addProperty("followers", String.valueOf(sv.all("follows").filter(f -> accepted(f) && s(f, "idusuariodestino").equals(id)).count()));
        v.addProperty("isFollowed", follows(viewer, id) ? "1" : "0");
        v.addProperty("isFriend", follows(viewer, id) && follows(id, viewer) ? "1" : "0");
        v.add("bikes", ja(sv.all("bikes").filter(b -> s(b, "idusuario").equals(id)).map(this::bikeView)));
        return v;
    }

    private String municipio(String id) {
        for (JsonObject m : municipios()) if (s(m, "id").equals(id)) return s(m, "nombre");
        return "";
    }

    private List<JsonObject> municipios() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement c : sv.db.getAsJsonArray("locations"))
            for (JsonElement a : c.getAsJsonObject().getAsJsonArray("ccaa"))
                for (JsonElement p : a.getAsJsonObject().getAsJsonArray("provincias"))
                    for (JsonElement mu : p.getAsJsonObject().getAsJsonArray("municipios")) {
                        JsonObject m = mu.getAsJsonObject().deepCopy();
                        m.addProperty("idprovincia", s(p.getAsJsonObject(), "id"));
                        m.addProperty("idccaa", s(a.getAsJsonObject(), "id"));
                        m.addProperty("idpais", s(c.getAsJsonObject(), "id"));
                        out.add(m);
                    }
        return out;
    }

    private Object register(Req r) {
        String email = r.p("usuario").trim().toLowerCase(Locale.ROOT);
        if (!email.contains("@")) return o("error", "Introduce un email válido");
        if (r.p("pass").isEmpty()) return o("error", "Introduce una contraseña");
        if (userByLogin(email) != null) return o("error", "Ya existe una cuenta con el email " + email);
        sv.insert("users", o("login", email, "clave", r.p("pass"), "nombre", r.p("nombre"), "apellidos", r.p("apellidos"),
                "idmunicipio", r.p("idmunicipio"), "municipioName", municipio(r.p("idmunicipio")), "imagen", "", "descripcion", "",
                "deportefavorito", "", "fechanac", "", "genero", "", "privado", "0", "destacado", "0", "emergencias", "",
                "passportActive", false, "passportCode", "", "passportDateFinish", "", "passportImage", "",
                "activo", "1", "platform", r.p("platform"), "fechaalta", now()));
        return o("message", "Registro completado. Ya puedes iniciar sesión con " + email);
    }

    private Object login(Req r) {
        JsonObject u = userByLogin(r.p("email"));
        if (u == null || !s(u, "clave").equals(r.p("password")))
            return new Answer(401, o("message", "El email o la contraseña no son correctos", "show_send_activate_mail", false));
        if (!s(u, "activo").equals("1"))
            return new Answer(401, o("message", "Tu cuenta aún no está activada. ¿Te reenviamos el correo de activación?", "show_send_activate_mail", true));
        return userView(u, s(u, "id"));
    }

    /** Facebook sign-in stand-in: the token names the account, created on first use. */
    private Object fbLogin(Req r) {
        String token = r.p("token");
        if (token.isEmpty()) return new Answer(401, o("message", "No se ha podido iniciar sesión con Facebook"));
        JsonObject u = sv.all("users").filter(x -> s(x, "fbToken").equals(token)).findFirst().orElse(null);
        if (u == null) u = sv.insert("users", o("login", "", "fbToken", token, "nombre", "Usuario de Facebook", "apellidos", "", "imagen", "",
                "descripcion", "", "privado", "0", "destacado", "0", "passportActive", false, "activo", "1", "fechaalta", now()));
        return userView(u, s(u, "id"));
    }

    private Object resendActivation(Req r) {
        JsonObject u = userByLogin(r.p("email"));
        if (u == null) return o("error", "No hay ninguna cuenta con el email " + r.p("email"));
        if (s(u, "activo").equals("1")) return o("message", "La cuenta " + s(u, "login") + " ya está activada. Ya puedes iniciar sesión.");
        sv.insert("mails", o("to", s(u, "login"), "type", "activation", "fecha", now()));
        return o("message", "Te hemos reenviado el correo de activación a " + s(u, "login"));
    }

    private Object recoverPassword(Req r) {
        JsonObject u = userByLogin(r.p("email"));
        if (u == null) return new Answer(404, o("message", "No hay ninguna cuenta con el email " + r.p("email")));
        sv.insert("mails", o("to", s(u, "login"), "type", "recover", "fecha", now()));
        return o("message", "Te hemos enviado un correo a " + s(u, "login") + " para cambiar la contraseña");
    }

    private Object updatePassword(Req r) {
        JsonObject u = user(r.p("userId"));
        if (u == null) return new Answer(404, o("Mensaje", "Usuario no encontrado"));
        if (!s(u, "clave").equals(r.p("oldPass"))) return new Answer(400, o("Mensaje", "La contraseña actual no es correcta"));
        if (r.p("pass").isEmpty()) return new Answer(400, o("Mensaje", "La contraseña nueva no puede estar vacía"));
        u.addProperty("clave", r.p("pass"));
        return o("Mensaje", "Contraseña actualizada");
    }

    private Object updateUser(Req r) {
        JsonObject in = r.json.has("usuario") && r.json.get("usuario").isJsonObject() ? r.json.getAsJsonObject("usuario") : r.json;
        JsonObject u = user(s(in, "id"));
        if (u == null) return new Answer(404, o("Message", "Usuario no encontrado"));
        for (String k : new String[]{"nombre", "apellidos", "descripcion", "deportefavorito", "fechanac", "genero", "idmunicipio", "emergencias", "imagen"})
            if (in.has(k) && !in.get(k).isJsonNull()) u.add(k, in.get(k));
        u.addProperty("municipioName", municipio(s(u, "idmunicipio")).isEmpty() ? s(in, "municipioName") : municipio(s(u, "idmunicipio")));
        return userView(u, s(u, "id"));
    }

    private Object updatePrivate(Req r) {
        JsonObject u = user(r.p("idUser"));
        if (u == null) return new Answer(404, o("Mensaje", "Usuario no encontrado"));
        u.addProperty("privado", r.bool("privado") ? "1" : "0");
        return o("Mensaje", r.bool("privado") ? "Tu perfil ahora es privado" : "Tu perfil ahora es público");
    }

    private Object updateUserImage(Req r) {
        JsonObject u = user(r.p("userId"));
        if (u == null) return new Answer(404, o("Message", "Usuario no encontrado"));
        if (r.files.isEmpty()) return new Answer(400, o("Message", "No se ha recibido ninguna imagen"));
        u.addProperty("imagen", sv.save(r.files.values().iterator().next(), s(u, "id")));
        return o("image", s(u, "imagen"));
    }

    private Object updateToken(Req r) {
        JsonObject u = user(r.p("user"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        JsonArray tokens = new JsonArray();
        for (JsonElement t : u.has("tokens") ? u.getAsJsonArray("tokens") : new JsonArray())
            if (!s(t.getAsJsonObject(), "platform").equals(r.p("platform"))) tokens.add(t);
        tokens.add(o("platform", r.p("platform"), "token", r.p("token")));
        u.add("tokens", tokens);
        return tokens.deepCopy();
    }

    private Object getConfig(Req r) {
        JsonObject u = user(r.p("idusuario"));
        return o("config", sv.db.get("config").deepCopy(), "usuario", u == null ? null : userView(u, s(u, "id")));
    }

    private Object banner(Req r) {
        JsonObject b = sv.db.getAsJsonObject("banner").deepCopy();
        String latest = s(b, "latestVersion");
        b.remove("latestVersion");
        if (r.p("version").isEmpty() || compareVersions(r.p("version"), latest) >= 0) { b.addProperty("updateUrl", ""); b.addProperty("updateText", ""); }
        return b;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Double.compare(i < x.length ? d(x[i]) : 0, i < y.length ? d(y[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    private Object log(String table, Req r) {
        JsonObject row = r.json.deepCopy();
        row.addProperty("fecha", now());
        sv.insert(table, row);
        return o("status", true);
    }

    /** Five days computed from latitude, season and a per-place, per-day variation. */
    private Object weather(Req r) {
        double lat = d(r.p("lat")), lon = d(r.p("long"));
        Locale loc = new Locale(r.p("lang").isEmpty() ? "es" : r.p("lang"));
        JsonObject near = municipios().stream().min(Comparator.comparingDouble(m -> km(lat, lon, d(s(m, "lat")), d(s(m, "lon"))))).orElse(null);
        String place = near != null && km(lat, lon, d(s(near, "lat")), d(s(near, "lon"))) < 60 ? s(near, "nombre") : String.format(Locale.ROOT, "%.2f, %.2f", lat, lon);
        JsonObject out = o("lugar", place, "fecha", date("dd/MM/yyyy", System.currentTimeMillis()));
        Calendar c = Calendar.getInstance();
        for (int i = 1; i <= 5; i++) {
            double season = Math.cos(2 * Math.PI * (c.get(Calendar.DAY_OF_YEAR) - 200) / 365.0) * (lat >= 0 ? 1 : -1);
            long h = Objects.hash(Math.round(lat * 100), Math.round(lon * 100), c.get(Calendar.YEAR), c.get(Calendar.DAY_OF_YEAR)) * 0x9E3779B97F4A7C15L;
            h ^= h >>> 29;
            double temp = 30 - 0.33 * Math.abs(lat) + 0.2 * Math.abs(lat) * season + (Math.floorMod(h, 400) / 100.0 - 2);
            double w = Math.floorMod(h >> 9, 100) / 100.0;
            String image = w < 0.25 - 0.15 * season ? (temp < 2 ? "snow" : w < 0.05 ? "storm" : "rain")
                    : w < 0.55 ? "sunny" : w < 0.8 ? "partly_cloudy" : w < 0.95 ? "cloudy" : "fog";
            String day = new SimpleDateFormat("EEEE", loc).format(c.getTime());
            out.add("dia" + i, o("temperatura", Math.round(temp) + "ºC", "dia", day.substring(0, 1).toUpperCase(loc) + day.substring(1), "imagen", image));
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return out;
    }

    // ---- statistics ----

    private Object stats(Req r) {
        String uid = r.p("idUser");
        return ja(sv.all("sports").map(sp -> {
            List<JsonObject> rows = sv.all("stats").filter(x -> s(x, "idusuario").equals(uid) && s(x, "iddeporte").equals(s(sp, "id")) && liveRoute(x)).collect(Collectors.toList());
            return o("iddeporte", s(sp, "id"), "nombre", s(sp, "nombre"), "imagen", s(sp, "imagen"), "rutas", rows.size(),
                    "distancia", fmt(rows.stream().mapToDouble(x -> d(s(x, "distancia_recorrida"))).sum()),
                    "tiempo", clock(rows.stream().mapToDouble(x -> d(s(x, "tiempo"))).sum()),
                    "desnivel", fmt(rows.stream().mapToDouble(x -> d(s(x, "desnivel"))).sum()));
        }));
    }

    private Object statsBySport(Req r) {
        return ja(page(sv.all("stats").filter(x -> s(x, "idusuario").equals(r.p("idUser")) && s(x, "iddeporte").equals(r.p("idSport")) && liveRoute(x)), "", Integer.MAX_VALUE).stream().map(x -> {
            JsonObject v = x.deepCopy();
            v.addProperty("titulo", s(sv.byId("routes", s(x, "idruta")), "nombre"));
            v.addProperty("distancia", fmt(d(s(x, "distancia_recorrida"))));
            v.addProperty("tiempo", clock(d(s(x, "tiempo"))));
            return v;
        }));
    }

    /** Stats of a deleted route are no longer counted or listed. */
    private boolean liveRoute(JsonObject stat) { return !s(sv.byId("routes", s(stat, "idruta")), "eliminado").equals("1"); }

    private static String clock(double seconds) {
        long t = Math.round(seconds);
        return String.format(Locale.ROOT, "%d:%02d:%02d", t / 3600, t / 60 % 60, t % 60);
    }

    // ---- points, events, travels, favourites ----

    private String favKey(Req r) {
        for (String t : new String[]{"ruta", "punto", "evento"}) if (!r.p("id" + t).isEmpty()) return t + ":" + r.p("id" + t);
        return "";
    }

    private boolean isFavorite(String viewer, String key) {
        return sv.all("favorites").anyMatch(f -> s(f, "idusuario").equals(viewer) && s(f, "item").equals(key));
    }

    private boolean sharedBy(String viewer, String type, String item) {
        return sv.all("news").anyMatch(n -> s(n, "idusuario").equals(viewer) && s(n, "type").equals(type) && s(n, "iditem").equals(item));
    }

    private JsonArray placeComments(String key) {
        return ja(sv.all("placeComments").filter(c -> s(c, "place").equals(key)).map(c -> { JsonObject v = c.deepCopy(); v.remove("place"); return v; }));
    }

    private String rating(JsonArray comments) {
        double avg = 0;
        for (JsonElement c : comments) avg += d(s(c.getAsJsonObject(), "valoracion")) / comments.size();
        return String.valueOf(Math.round(avg));
    }

    private JsonObject pointView(JsonObject p, String viewer, double lat, double lon) {
        JsonObject v = p.deepCopy();
        for (String k : new String[]{"descripcion", "distancia", "idmunicipio", "idfranquicia", "idcomercial", "fechaalta", "fechaapertura", "fechacierre", "direccion", "email",
                "telefono", "premium", "web", "facebook", "twitter", "instagram", "btn1url", "btn2url", "btn3url", "btn1titulo_es", "btn2titulo_es", "btn3titulo_es",
                "promocionado", "ordenpromocion", "activo", "yourentabike", "yourentabikeplt", "slug_es"})
            if (!v.has(k)) v.addProperty(k, "");
        v.addProperty("clon", "19");
        v.addProperty("favorito", isFavorite(viewer, "punto:" + s(p, "id")) ? "1" : "0");
        v.addProperty("shared", sharedBy(viewer, "punto", s(p, "id")) ? "1" : "0");
        JsonArray comments = placeComments("poi:" + s(p, "id"));
        v.add("valoraciones", comments);
        v.addProperty("valoracion", rating(comments));
        if (lat != 0 || lon != 0) v.addProperty("distancia", fmt(km(lat, lon, d(s(p, "latitud")), d(s(p, "longitud")))) + " km");
        return v;
    }

    private boolean inArea(String idmunicipio, Req r) {
        if (!r.p("filtro").equals("1")) return true;
        JsonObject m = municipios().stream().filter(x -> s(x, "id").equals(idmunicipio)).findFirst().orElse(new JsonObject());
        return (r.p("idprovincia").isEmpty() || r.p("idprovincia").equals(s(m, "idprovincia")))
                && (r.p("idccaa").isEmpty() || r.p("idccaa").equals(s(m, "idccaa")))
                && (r.p("idpais").isEmpty() || r.p("idpais").equals(s(m, "idpais")));
    }

    private Object points(Req r, int size) {
        double lat = d(r.p("lat")), lon = d(r.p("long"));
        return ja(sv.all("points").filter(p -> (r.p("idsubcat").isEmpty() || s(p, "idsubcat").equals(r.p("idsubcat"))) && inArea(s(p, "idmunicipio"), r))
                .sorted(Comparator.comparingDouble(p -> km(lat, lon, d(s(p, "latitud")), d(s(p, "longitud")))))
                .skip((long) d(r.p("offset"))).limit(size).map(p -> pointView(p, r.p("idusuario"), lat, lon)));
    }

    /** Points within radius km, one entry per services-menu category (NewCategorizedPlacesRoute). */
    private JsonArray placesNear(double lat, double lon, double radius) {
        List<JsonObject> cats = new ArrayList<>();
        collectOptions(sv.db.getAsJsonArray("menu"), cats);
        return ja(cats.stream().filter(c -> s(c, "type").equals("punto")).map(c -> {
            JsonArray near = ja(sv.all("points").filter(p -> s(p, "idsubcat").equals(s(c, "id")) && km(lat, lon, d(s(p, "latitud")), d(s(p, "longitud"))) <= radius)
                    .map(p -> pointView(p, "", lat, lon)));
            return o("nombre", s(c, "titulo"), "imagen", s(c, "imagen_menu").isEmpty() ? s(c, "imagen") : s(c, "imagen_menu"), "puntos", near);
        }).filter(c -> c.getAsJsonArray("puntos").size() > 0));
    }

    private static void collectOptions(JsonArray items, List<JsonObject> into) {
        for (JsonElement e : items) {
            JsonObject x = e.getAsJsonObject();
            if (x.has("id")) into.add(x);
            if (x.has("options")) collectOptions(x.getAsJsonArray("options"), into);
        }
    }

    private JsonObject eventView(JsonObject e, String viewer) {
        JsonObject v = e.deepCopy();
        v.addProperty("clon", "19");
        v.addProperty("favorito", isFavorite(viewer, "evento:" + s(e, "id")) ? "1" : "0");
        v.addProperty("shared", sharedBy(viewer, "evento", s(e, "id")) ? "1" : "0");
        return v;
    }

    private Object events(Req r) {
        return ja(sv.all("events").filter(e -> r.p("idsubcat").isEmpty() || s(e, "idsubcat").equals(r.p("idsubcat")))
                .sorted(Comparator.comparing(e -> s(e, "fecha"))).map(e -> eventView(e, r.p("idusuario"))));
    }

    private JsonObject travelView(JsonObject t, String viewer) {
        JsonObject v = t.deepCopy();
        v.remove("idpuntos");
        v.add("puntos", ja(strings(t.get("idpuntos")).stream().map(id -> sv.byId("points", id)).filter(Objects::nonNull).map(p -> pointView(p, viewer, 0, 0))));
        v.addProperty("shared", sharedBy(viewer, "viaje", s(t, "id")) ? "1" : "0");
        return v;
    }

    private Object setFavorite(Req r) {
        String key = favKey(r), uid = r.p("idusuario");
        if (key.isEmpty() || user(uid) == null) return new Answer(400, o("message", "Falta el usuario o el elemento"));
        sv.remove("favorites", f -> s(f, "idusuario").equals(uid) && s(f, "item").equals(key));
        if (r.bool("favorito")) sv.insert("favorites", o("idusuario", uid, "item", key, "fecha", now()));
        return o("favorito", r.bool("favorito") ? "1" : "0", "message", r.bool("favorito") ? "Añadido a favoritos" : "Eliminado de favoritos");
    }

    private Object getFavorites(Req r) {
        String uid = r.p("idusuario");
        List<String> keys = sv.all("favorites").filter(f -> s(f, "idusuario").equals(uid)).map(f -> s(f, "item")).collect(Collectors.toList());
        return o("puntos", ja(keys.stream().filter(k -> k.startsWith("punto:")).map(k -> sv.byId("points", k.substring(6))).filter(Objects::nonNull).map(p -> pointView(p, uid, 0, 0))),
                "rutas", ja(keys.stream().filter(k -> k.startsWith("ruta:")).map(k -> sv.byId("routes", k.substring(5))).filter(t -> t != null && !s(t, "eliminado").equals("1")).map(t -> routeView(t, uid))));
    }

    /** A rating comment on a point or a route (CommentFragment). */
    private Object ratePlace(Req r) {
        JsonObject c = r.json.has("comment") && r.json.get("comment").isJsonObject() ? r.json.getAsJsonObject("comment") : new JsonObject();
        JsonObject u = user(r.p("idUser"));
        String key = (r.p("typePlace").equals("poi") ? "poi:" : "route:") + r.p("place_id");
        if (u == null) return o("status", false, "message", "Inicia sesión para comentar");
        if (s(c, "comentario").trim().isEmpty()) return o("status", false, "message", "Escribe un comentario");
        sv.insert("placeComments", o("place", key, "titulo", s(c, "titulo"), "comentario", s(c, "comentario"), "valoracion", s(c, "valoracion"),
                "idusuario", s(u, "id"), "nombre", name(u), "fecha", now()));
        JsonArray all = placeComments(key);
        return o("status", true, "message", "Gracias por tu valoración", "valoraciones", all, "valoracion", rating(all));
    }

    // ---- routes ----

    private JsonObject routeView(JsonObject t, String viewer) {
        JsonObject v = t.deepCopy();
        String id = s(t, "id");
        for (String k : new String[]{"descripcion", "idusuario", "usuario", "terreno", "dificultad", "nivel", "desnivel", "tiempo", "distancia", "slug", "webslug", "ibplevel", "idmunicipio"})
            if (!v.has(k)) v.addProperty(k, "");
        if (!v.has("fotos")) v.add("fotos", new JsonArray());
        if (!v.has("publico")) v.addProperty("publico", "1");
        v.addProperty("clon", "19");
        v.addProperty("usuario", name(user(s(t, "idusuario"))).isEmpty() ? "WE ARE 93" : name(user(s(t, "idusuario"))));
        v.addProperty("track_url", sv.base() + "tracks/" + id + ".gpx");
        v.addProperty("favorito", isFavorite(viewer, "ruta:" + id) ? "1" : "0");
        v.addProperty("shared", sharedBy(viewer, "ruta", id) ? "1" : "0");
        JsonArray comments = placeComments("route:" + id);
        v.add("valoraciones", comments);
        v.addProperty("valoracion", rating(comments));
        v.add("route_stats", ja(sv.all("stats").filter(x -> s(x, "idruta").equals(id)).map(x -> o("idusuario", name(user(s(x, "idusuario"))),
                "tiempo", s(x, "tiempo"), "distancia_recorrida", s(x, "distancia_recorrida"), "velocidad_maxima", s(x, "velocidad_maxima"),
                "velocidad_minima", s(x, "velocidad_minima"), "velocidad_media", s(x, "velocidad_media"), "desnivel", s(x, "desnivel")))));
        JsonObject bike = sv.byId("bikes", s(t, "idmantenimiento"));
        if (bike != null) v.add("bike", bikeView(bike));
        v.add("categorizedPlacesRoutes", placesNear(d(s(t, "lat_inicio")), d(s(t, "long_inicio")), 15));
        return v;
    }

    private Object routes(Req r) {
        String viewer = r.p("idusuario");
        double lat = d(r.p("lat")), lon = d(r.p("long"));
        return ja(sv.all("routes").filter(t -> !s(t, "eliminado").equals("1") && (s(t, "publico").equals("1") || s(t, "idusuario").equals(viewer))
                        && (r.p("idsubcat").isEmpty() || s(t, "idrutascategoriassub").equals(r.p("idsubcat"))) && inArea(s(t, "idmunicipio"), r))
                .sorted(Comparator.comparingDouble(t -> km(lat, lon, d(s(t, "lat_inicio")), d(s(t, "long_inicio")))))
                .skip((long) d(r.p("offset"))).limit(PAGE).map(t -> routeView(t, viewer)));
    }

    /** Start and end coordinates of a track of LatLong objects. */
    private static void ends(JsonObject t) {
        JsonArray track = t.has("ruta") && t.get("ruta").isJsonArray() ? t.getAsJsonArray("ruta") : new JsonArray();
        if (track.size() == 0) return;
        JsonObject a = track.get(0).getAsJsonObject(), b = track.get(track.size() - 1).getAsJsonObject();
        t.addProperty("lat_inicio", s(a, "latitud"));
        t.addProperty("long_inicio", s(a, "longitud"));
        t.addProperty("lat_fin", s(b, "latitud"));
        t.addProperty("long_fin", s(b, "longitud"));
    }

    /** createRoute (a new route) and createMeeting (the route done in a meeting): route, stats, photo. */
    private Object saveRecordedRoute(Req r, String meetingId) {
        JsonObject u = user(r.p("user"));
        if (u == null) return new Answer(404, o("Message", "Usuario no encontrado"));
        JsonElement in = parse(r.p("route"));
        if (!in.isJsonObject()) return new Answer(400, o("Message", "La ruta no es válida"));
        JsonObject route = in.getAsJsonObject();
        JsonObject stats = parse(r.p("route_stats")).isJsonObject() ? parse(r.p("route_stats")).getAsJsonObject() : new JsonObject();
        double km = d(s(route, "distancia")) / 1000;
        String title = s(route, "nombre").isEmpty() ? "Ruta del " + now() : s(route, "nombre");
        JsonArray fotos = new JsonArray();
        for (Upload f : r.files.values()) fotos.add(o("id", sv.next("photos"), "isVideo", f.type.startsWith("video") ? "1" : "0", "imagen", sv.save(f, s(u, "id"))));
        JsonObject t = o("nombre", title, "descripcion", s(route, "descripcion"), "iddeporte", s(route, "iddeporte").isEmpty() ? "1" : s(route, "iddeporte"),
                "idrutascategoriassub", "4", "idmunicipio", s(u, "idmunicipio"), "terreno", "", "dificultad", "", "nivel", s(route, "nivel").isEmpty() ? "0" : s(route, "nivel"),
                "distancia", fmt(km), "desnivel", s(route, "desnivel"), "tiempo", s(stats, "tiempo").isEmpty() ? s(route, "tiempo") : s(stats, "tiempo"),
                "idusuario", s(u, "id"), "publico", meetingId == null && !r.p("isPublic").matches("false|0") ? "1" : "0",
                "fotos", fotos, "ruta", route.has("ruta") && route.get("ruta").isJsonArray() ? route.get("ruta") : new JsonArray(),
                "idmantenimiento", r.p("idmantenimiento").equals("0") ? "" : r.p("idmantenimiento"), "idquedada", meetingId == null ? "" : meetingId,
                "eliminado", "0", "validado", "0", "destacado", "0", "fechaalta", now());
        ends(t);
        sv.insert("routes", t);
        addStats(u, t, stats, km);
        return o("id_ruta", s(t, "id"), "nombre_ruta", title);
    }

    private void addStats(JsonObject u, JsonObject route, JsonObject stats, double km) {
        sv.insert("stats", o("idusuario", s(u, "id"), "idruta", s(route, "id"), "idclon", "19", "iddeporte", s(route, "iddeporte"),
                "tiempo", s(stats, "tiempo").isEmpty() ? s(route, "tiempo") : s(stats, "tiempo"), "distancia_recorrida", String.format(Locale.ROOT, "%.3f", km),
                "desnivel", s(stats, "desnivel").isEmpty() ? s(route, "desnivel") : s(stats, "desnivel"),
                "velocidad_media", fmt(d(s(stats, "velocidad_media"))), "velocidad_maxima", fmt(d(s(stats, "velocidad_maxima"))),
                "velocidad_minima", fmt(d(s(stats, "velocidad_minima"))), "fecha", now()));
    }

    /** Stats of a followed route: its id and the recorded RouteStats (metres, seconds, km/h), kept as createRoute's. */
    private Object sendStats(Req r) {
        JsonObject u = user(r.p("user_id"));
        if (u == null) return new Answer(404, o("Message", "Usuario no encontrado"));
        JsonObject route = sv.byId("routes", r.p("idruta"));
        if (route == null) return new Answer(404, o("Message", "No hay ninguna ruta seguida"));
        JsonObject in = parse(r.p("route_stats")).isJsonObject() ? parse(r.p("route_stats")).getAsJsonObject() : new JsonObject();
        addStats(u, route, o("tiempo", s(in, "time"), "desnivel", s(in, "desnivel"), "velocidad_media", d(s(in, "speedAverage")),
                "velocidad_maxima", d(s(in, "speedMax")), "velocidad_minima", d(s(in, "speedMin"))), d(s(in, "distance")) / 1000);
        return o("status", true, "message", "Estadísticas guardadas");
    }

    private Object editRoute(Req r) {
        JsonObject t = sv.byId("routes", r.p("idruta"));
        if (t == null || s(t, "eliminado").equals("1")) return new Answer(404, o("Message", "Ruta no encontrada"));
        if (!s(t, "idusuario").equals(r.p("idusuario"))) return new Answer(403, o("Message", "Solo el autor puede editar esta ruta"));
        if (!r.p("nombre").isEmpty()) t.addProperty("nombre", r.p("nombre"));
        t.addProperty("descripcion", r.p("descripcion"));
        t.addProperty("publico", r.p("isPublic").matches("false|0") ? "0" : "1");
        if (!r.p("score").isEmpty()) t.addProperty("nivel", r.p("score"));
        if (!r.p("idmantenimiento").isEmpty()) t.addProperty("idmantenimiento", r.p("idmantenimiento").equals("0") ? "" : r.p("idmantenimiento"));
        JsonObject answer = o("Message", "Ruta actualizada");
        for (Upload f : r.files.values()) {
            JsonObject foto = o("id", sv.next("photos"), "isVideo", f.type.startsWith("video") ? "1" : "0", "imagen", sv.save(f, s(t, "idusuario")));
            JsonArray fotos = new JsonArray();
            fotos.add(foto);
            if (t.has("fotos")) fotos.addAll(t.getAsJsonArray("fotos"));
            t.add("fotos", fotos);
            answer.add("foto", foto);
        }
        return answer;
    }

    private Object deleteRoute(Req r) {
        JsonObject t = sv.byId("routes", r.p("idruta"));
        if (t == null) return new Answer(404, o("Message", "Ruta no encontrada"));
        if (!s(t, "idusuario").equals(r.p("idusuario"))) return new Answer(403, o("Message", "Solo el autor puede borrar esta ruta"));
        t.addProperty("eliminado", "1");
        return o("Message", "Ruta eliminada");
    }

    private Object gpx(Req r) {
        JsonObject t = sv.byId("routes", r.path.replaceAll(".*tracks/(\\d+)\\.gpx$", "$1"));
        if (t == null) return new Answer(404, o("message", "Ruta no encontrada"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"WE ARE 93\"><trk><name>")
                .append(s(t, "nombre").replace("&", "&amp;").replace("<", "&lt;")).append("</name><trkseg>\n");
        for (JsonElement e : t.has("ruta") ? t.getAsJsonArray("ruta") : new JsonArray()) {
            JsonObject p = e.getAsJsonObject();
            b.append("<trkpt lat=\"").append(s(p, "latitud")).append("\" lon=\"").append(s(p, "longitud")).append("\"><ele>").append(s(p, "altitud")).append("</ele></trkpt>\n");
        }
        return new Answer(200, b.append("</trkseg></trk></gpx>\n").toString(), "application/gpx+xml");
    }

    // ---- followers ----

    private Object requestFollower(Req r) {
        String from = r.p("userId"), to = r.p("partnerId");
        JsonObject target = user(to);
        if (user(from) == null || target == null || from.equals(to)) return new Answer(400, o("Message", "Usuario no válido"));
        JsonObject f = follow(from, to);
        if (f != null) return o("Message", accepted(f) ? "Ya sigues a " + name(target) : "Ya has enviado una solicitud a " + name(target));
        sv.insert("follows", o("idusuarioemisor", from, "idusuariodestino", to, "pendiente", "1", "eliminado", "0", "fecha", now()));
        notify(to, "Nueva solicitud", name(user(from)) + " quiere seguirte");
        return o("Message", "Solicitud enviada a " + name(target));
    }

    private Object responseFollower(Req r) {
        JsonObject f = follow(r.p("xamistadsolicitud"), r.p("userId"));
        if (f == null || accepted(f)) return new Answer(404, o("Mensaje", "No hay ninguna solicitud pendiente"));
        if (r.bool("accept")) {
            f.addProperty("pendiente", "0");
            notify(s(f, "idusuarioemisor"), "Solicitud aceptada", name(user(r.p("userId"))) + " ha aceptado tu solicitud");
        } else {
            sv.remove("follows", x -> x == f);
        }
        return o("Mensaje", r.bool("accept") ? "Solicitud aceptada" : "Solicitud rechazada");
    }

    private Object unfollow(String from, String to, String message) {
        return sv.remove("follows", f -> s(f, "idusuarioemisor").equals(from) && s(f, "idusuariodestino").equals(to)) > 0
                ? o("Message", message) : new Answer(404, o("Message", "No existe esa relación"));
    }

    /** The other side of each relation of uid that passes the filter, with the relation as "solicitud". */
    private Object relations(String uid, java.util.function.Predicate<JsonObject> which, String viewer) {
        return ja(sv.all("follows").filter(f -> (s(f, "idusuarioemisor").equals(uid) || s(f, "idusuariodestino").equals(uid)) && which.test(f)).map(f -> {
            JsonObject other = user(s(f, "idusuarioemisor").equals(uid) ? s(f, "idusuariodestino") : s(f, "idusuarioemisor"));
            if (other == null) return null;
            JsonObject v = userView(other, viewer.isEmpty() ? uid : viewer);
            v.add("solicitud", o("pendiente", s(f, "pendiente"), "eliminado", s(f, "eliminado"), "idusuarioemisor", s(f, "idusuarioemisor"),
                    "idusuariodestino", s(f, "idusuariodestino"), "fecha", s(f, "fecha")));
            return v;
        }).filter(Objects::nonNull).collect(Collectors.toMap(v -> s(v, "id"), v -> v, (a, b) -> a, java.util.LinkedHashMap::new)).values().stream());
    }

    private boolean blocked(String viewer, String other) {
        return sv.all("blocks").anyMatch(b -> s(b, "idusuario").equals(viewer) && s(b, "idusuariodestino").equals(other));
    }

    private Object findUsers(Req r) {
        String me = r.p("userId"), text = r.p("target").trim().toLowerCase(Locale.ROOT);
        return ja(sv.all("users").filter(u -> !s(u, "id").equals(me) && !blocked(me, s(u, "id")) && name(u).toLowerCase(Locale.ROOT).contains(text))
                .sorted(Comparator.comparing(Api::name)).map(u -> {
                    JsonObject v = userView(u, me);
                    JsonObject f = follow(me, s(u, "id")) != null ? follow(me, s(u, "id")) : follow(s(u, "id"), me);
                    if (f != null) v.add("solicitud", o("pendiente", s(f, "pendiente"), "eliminado", s(f, "eliminado"), "idusuarioemisor", s(f, "idusuarioemisor"), "idusuariodestino", s(f, "idusuariodestino")));
                    return v;
                }));
    }

    // ---- news ----

    private JsonObject item(String type, String id) {
        switch (type) {
            case "ruta": return sv.byId("routes", id);
            case "punto": return sv.byId("points", id);
            case "evento": return sv.byId("events", id);
            case "viaje": return sv.byId("travels", id);
            default: return null;
        }
    }

    private static String likeKey(JsonObject n) {
        return s(n, "type").equals("comentario") ? "muro:" + s(n, "id") : s(n, "type") + ":" + s(n, "iditem");
    }

    private boolean visible(JsonObject n, String viewer) {
        String owner = s(n, "idusuario");
        JsonObject u = user(owner);
        return u != null && !blocked(viewer, owner) && (!s(u, "privado").equals("1") || owner.equals(viewer) || follows(viewer, owner));
    }

    private Object feed(Req r, java.util.function.Predicate<JsonObject> which) {
        return o("results", NEWS_PAGE, "news", ja(page(sv.all("news").filter(which), r.p("lastId"), NEWS_PAGE).stream().map(n -> newsView(n, r.p("idUser")))));
    }

    /** A post as the app reads it (New): author, item title, the main photo (imagen) and the others (imagenes), likes and comments counted. */
    private JsonObject newsView(JsonObject n, String viewer) {
        JsonObject v = n.deepCopy();
        JsonObject owner = user(s(n, "idusuario")), it = item(s(n, "type"), s(n, "iditem"));
        v.add("usuario", owner == null ? null : userView(owner, viewer));
        v.addProperty("titulo", it == null ? "" : s(it, "nombre").isEmpty() ? s(it, "titulo") : s(it, "nombre"));
        v.addProperty("descripcion", s(n, "comentario"));
        List<String> images = strings(n.get("imagenes"));
        if (images.isEmpty() && it != null) {
            for (JsonElement f : it.has("fotos") ? it.getAsJsonArray("fotos") : new JsonArray())
                images.add(f.isJsonObject() ? (s(f.getAsJsonObject(), "imagen") + s(f.getAsJsonObject(), "file")) : f.getAsString());
            if (!s(it, "imagen").isEmpty()) images.add(s(it, "imagen"));
        }
        v.add("imagenes", ja(images.stream().skip(1).map(StubServer::el)));
        v.addProperty("imagen", images.isEmpty() ? "" : images.get(0));
        v.addProperty("isVideo", !images.isEmpty() && images.get(0).matches("(?i).*\\.(mp4|mov|ogg)$"));
        v.addProperty("hasPlaceholder", images.isEmpty());
        String key = likeKey(n);
        v.addProperty("likes", sv.all("likes").filter(l -> s(l, "item").equals(key) && s(l, "accion").equals("1")).count());
        v.addProperty("unlikes", sv.all("likes").filter(l -> s(l, "item").equals(key) && s(l, "accion").equals("2")).count());
        v.addProperty("userAccion", (int) d(sv.all("likes").filter(l -> s(l, "item").equals(key) && s(l, "idusuario").equals(viewer)).map(l -> s(l, "accion")).findFirst().orElse("0")));
        v.addProperty("numComments", String.valueOf(sv.all("newsComments").filter(c -> s(c, "idnoticia").equals(s(n, "id"))).count()));
        v.addProperty("shared", s(n, "idusuario").equals(viewer) || sharedBy(viewer, s(n, "type"), s(n, "iditem")) && !s(n, "type").equals("comentario") ? "1" : "0");
        v.addProperty("webslug", it != null && s(n, "type").equals("ruta") ? sv.base() + "tracks/" + s(it, "id") + ".gpx" : "");
        if (s(n, "type").equals("ruta")) {
            sv.all("stats").filter(x -> s(x, "idusuario").equals(s(n, "idusuario")) && s(x, "idruta").equals(s(n, "iditem"))).reduce((a, b) -> b).ifPresent(x ->
                    v.add("userStats", o("tiempo", (long) d(s(x, "tiempo")), "distancia_recorrida", d(s(x, "distancia_recorrida")),
                            "desnivel", d(s(x, "desnivel")), "velocidad_media", d(s(x, "velocidad_media")))));
        }
        return v;
    }

    /** publishNew (new post) and publishEdit (existing post): text, linked item and photos or videos. */
    private Object publish(Req r, JsonObject existing) {
        JsonObject u = user(r.p("idUser"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        if (r.path.endsWith("publishEdit.php") && (existing == null || !s(existing, "idusuario").equals(s(u, "id"))))
            return new Answer(existing == null ? 404 : 403, o("message", existing == null ? "Publicación no encontrada" : "Solo el autor puede editarla"));
        String type = "comentario", itemId = "";
        for (String t : new String[]{"ruta", "punto", "evento", "viaje"})
            if (!r.p("id" + t).isEmpty()) { type = t; itemId = r.p("id" + t); break; }
        if (!type.equals("comentario") && item(type, itemId) == null) return new Answer(404, o("message", "No se encuentra lo que quieres publicar"));
        List<String> images = existing == null ? new ArrayList<>() : strings(existing.get("imagenes"));
        List<String> removed = strings(parse(r.p("removedFiles")));
        images.removeIf(url -> removed.contains(url.substring(url.lastIndexOf('/') + 1)));
        // the app numbers its parts file[0], file[1], ... in the order they were added, but sends them in any order
        r.files.values().stream().sorted(Comparator.comparingDouble(f -> d(f.field.replaceAll("\\D", "")))).forEach(f -> images.add(sv.save(f, s(u, "id"))));
        if (type.equals("comentario") && r.p("comentario").trim().isEmpty() && images.isEmpty())
            return new Answer(400, o("message", "Escribe algo o añade una foto"));
        JsonObject n = existing != null ? existing : new JsonObject();
        n.addProperty("type", type);
        n.addProperty("iditem", itemId);
        n.addProperty("idusuario", s(u, "id"));
        n.addProperty("comentario", r.p("comentario"));
        n.add("imagenes", ja(images.stream().map(StubServer::el)));
        n.addProperty("idgrupo", r.p("idgrupo"));
        n.addProperty("idquedada", r.p("idquedada"));
        n.addProperty("idclon", r.p("clon").isEmpty() ? "19" : r.p("clon"));
        if (existing == null) {
            n.addProperty("fecha", now());
            n.addProperty("timestamp", System.currentTimeMillis() / 1000);
            sv.insert("news", n);
        }
        return newsView(n, s(u, "id"));
    }

    private Object removeShare(Req r) {
        String uid = r.p("idUser"), wall = r.p("idmuro");
        String key = "";
        for (String t : new String[]{"ruta", "punto", "evento", "viaje"}) if (!r.p("id" + t).isEmpty()) key = t + ":" + r.p("id" + t);
        String k = key;
        int n = sv.remove("news", x -> s(x, "idusuario").equals(uid) && (!wall.isEmpty() ? s(x, "id").equals(wall) : !k.isEmpty() && (s(x, "type") + ":" + s(x, "iditem")).equals(k)));
        return n > 0 ? o("message", "Publicación eliminada de tu muro") : new Answer(404, o("message", "No hay nada que quitar de tu muro"));
    }

    private JsonObject commentView(JsonObject c) {
        JsonObject u = user(s(c, "idusuario"));
        return o("id", s(c, "id"), "comentario", s(c, "comentario"), "fecha", s(c, "fecha"), "usuario", u == null ? null : userView(u, ""));
    }

    private Object sendNewComment(Req r) {
        JsonObject n = sv.byId("news", r.p("idnoticia")), u = user(r.p("idusuario"));
        if (n == null || u == null) return new Answer(404, o("message", "Publicación no encontrada"));
        if (r.p("comentario").trim().isEmpty()) return new Answer(400, o("message", "Escribe un comentario"));
        JsonObject c = sv.insert("newsComments", o("idnoticia", s(n, "id"), "idusuario", s(u, "id"), "comentario", r.p("comentario"), "fecha", now()));
        return commentView(c);
    }

    private Object deleteNewComment(Req r) {
        JsonObject n = sv.byId("news", r.p("idnoticia"));
        String uid = r.p("idusuario");
        int count = sv.remove("newsComments", c -> s(c, "id").equals(r.p("idcomentario")) && (s(c, "idusuario").equals(uid) || n != null && s(n, "idusuario").equals(uid)));
        return count > 0 ? o("message", "Comentario eliminado") : new Answer(404, o("message", "No puedes borrar este comentario"));
    }

    private Object newLikes(Req r) {
        JsonObject n = sv.byId("news", r.p("idnoticia"));
        if (n == null) return new JsonArray();
        String key = likeKey(n);
        return ja(sv.all("likes").filter(l -> s(l, "item").equals(key) && s(l, "accion").equals("1")).map(l -> user(s(l, "idusuario")))
                .filter(Objects::nonNull).skip((long) d(r.p("offset"))).map(u -> userView(u, "")));
    }

    /** Like (1), unlike (2) or neither (0) on a route, point, event, travel or wall post. */
    private Object sendAction(Req r) {
        String uid = r.p("idUser"), key = "";
        for (String t : new String[]{"ruta", "punto", "evento", "viaje"}) if (!r.p("id" + t).isEmpty()) key = t + ":" + r.p("id" + t);
        if (!r.p("idmuro").isEmpty()) key = "muro:" + r.p("idmuro");
        if (key.isEmpty() || user(uid) == null) return new Answer(400, o("message", "Falta el usuario o el elemento"));
        if (!r.p("idmuro").isEmpty() && sv.byId("news", r.p("idmuro")) == null) return new Answer(404, o("message", "Publicación no encontrada"));
        String k = key, accion = String.valueOf((int) d(r.p("accion")));
        sv.remove("likes", l -> s(l, "item").equals(k) && s(l, "idusuario").equals(uid));
        if (!accion.equals("0")) sv.insert("likes", o("item", k, "idusuario", uid, "accion", accion, "fecha", now()));
        return o("accion", accion, "likes", sv.all("likes").filter(l -> s(l, "item").equals(k) && s(l, "accion").equals("1")).count(),
                "unlikes", sv.all("likes").filter(l -> s(l, "item").equals(k) && s(l, "accion").equals("2")).count());
    }

    // ---- groups and chat ----

    private static boolean member(JsonObject g, String uid) { return strings(g.get("miembros")).contains(uid); }

    private static JsonArray without(JsonElement list, String id) {
        return ja(strings(list).stream().filter(x -> !x.equals(id)).map(StubServer::el));
    }

    private JsonObject groupView(JsonObject g, String viewer) {
        JsonObject v = g.deepCopy();
        v.remove("miembros");
        v.add("usuarios", ja(strings(g.get("miembros")).stream().map(this::user).filter(Objects::nonNull).map(u -> userView(u, viewer))));
        return v;
    }

    /** createGroup and editGroup: the members are the admin plus the users sent (a JSON list of users). */
    private Object saveGroup(Req r, JsonObject g) {
        JsonObject u = user(r.p("userId"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        if (r.path.endsWith("editGroup.php") && (g == null || !s(g, "idadmingrupo").equals(s(u, "id"))))
            return new Answer(g == null ? 404 : 403, o("message", g == null ? "Grupo no encontrado" : "Solo el administrador puede editar el grupo"));
        if (r.p("titulo").trim().isEmpty()) return new Answer(400, o("message", "El grupo necesita un nombre"));
        Set<String> members = new LinkedHashSet<>();
        members.add(g == null ? s(u, "id") : s(g, "idadmingrupo"));
        for (JsonElement e : parse(r.p("users")).isJsonArray() ? parse(r.p("users")).getAsJsonArray() : new JsonArray())
            if (e.isJsonObject() && user(s(e.getAsJsonObject(), "id")) != null) members.add(s(e.getAsJsonObject(), "id"));
        if (g == null) g = sv.insert("groups", o("idadmingrupo", s(u, "id"), "imagen", "", "fecha", now()));
        g.addProperty("titulo", r.p("titulo"));
        g.addProperty("descripcion", r.p("descripcion"));
        g.addProperty("privado", r.bool("privado") ? "1" : "0");
        g.add("miembros", ja(members.stream().map(StubServer::el)));
        for (Upload f : r.files.values()) g.addProperty("imagen", sv.save(f, s(u, "id")));
        return groupView(g, s(u, "id"));
    }

    private Object joinGroup(Req r) {
        JsonObject g = sv.byId("groups", r.p("groupId")), u = user(r.p("userId"));
        if (g == null || u == null) return new Answer(404, o("Message", "Grupo no encontrado", "message", "Grupo no encontrado"));
        String uid = s(u, "id");
        if (member(g, uid)) return o("Message", "Ya perteneces a " + s(g, "titulo"));
        if (s(g, "privado").equals("1")) {
            if (sv.all("groupRequests").noneMatch(q -> s(q, "idgrupo").equals(s(g, "id")) && s(q, "idusuario").equals(uid))) {
                sv.insert("groupRequests", o("idgrupo", s(g, "id"), "idusuario", uid, "fecha", now()));
                notify(s(g, "idadmingrupo"), "Solicitud de grupo", name(u) + " quiere unirse a " + s(g, "titulo"));
            }
            return o("Message", "Solicitud enviada al administrador de " + s(g, "titulo"));
        }
        g.getAsJsonArray("miembros").add(uid);
        return o("Message", "Te has unido a " + s(g, "titulo"));
    }

    private Object exitGroup(Req r) {
        JsonObject g = sv.byId("groups", r.p("groupId"));
        String uid = r.p("userId");
        if (g == null || !member(g, uid)) return new Answer(404, o("Message", "No perteneces a este grupo", "message", "No perteneces a este grupo"));
        g.add("miembros", without(g.get("miembros"), uid));
        if (g.getAsJsonArray("miembros").size() == 0) sv.remove("groups", x -> x == g);
        else if (s(g, "idadmingrupo").equals(uid)) g.addProperty("idadmingrupo", g.getAsJsonArray("miembros").get(0).getAsString());
        return o("Message", "Has salido de " + s(g, "titulo"));
    }

    /** The admin accepts or rejects a pending request to join a private group. */
    private Object answerGroupRequest(Req r) {
        JsonObject g = sv.byId("groups", r.p("groupId"));
        String who = r.p("requestUserId");
        if (g == null || !s(g, "idadmingrupo").equals(r.p("userId"))) return new Answer(403, o("Message", "Solo el administrador puede responder"));
        if (sv.remove("groupRequests", q -> s(q, "idgrupo").equals(s(g, "id")) && s(q, "idusuario").equals(who)) == 0)
            return new Answer(404, o("Message", "No hay ninguna solicitud pendiente"));
        if (r.bool("accept") && !member(g, who)) g.getAsJsonArray("miembros").add(who);
        notify(who, s(g, "titulo"), r.bool("accept") ? "Ya formas parte del grupo" : "Tu solicitud no ha sido aceptada");
        return o("Message", r.bool("accept") ? "Solicitud aceptada" : "Solicitud rechazada");
    }

    private Object messages(String chatId, String before) {
        return ja(page(sv.all("messages").filter(x -> s(x, "chatId").equals(chatId)), before, CHAT_PAGE).stream().map(JsonObject::deepCopy));
    }

    private Object sendMessage(Req r) {
        JsonObject g = sv.byId("groups", r.p("chatId")), u = user(r.p("userId"));
        if (g == null || u == null) return new Answer(404, o("message", "Chat no encontrado"));
        if (!member(g, s(u, "id"))) return new Answer(403, o("message", "No perteneces a este grupo"));
        if (r.p("text").trim().isEmpty()) return new Answer(400, o("message", "El mensaje está vacío"));
        JsonObject m = sv.insert("messages", o("chatId", s(g, "id"), "userId", s(u, "id"), "text", r.p("text"), "userName", name(u),
                "imagen", s(u, "imagen"), "date", now(), "timestamp", System.currentTimeMillis() / 1000));
        return o("messageNot", m.deepCopy(), "notification", o("messageNot", m.deepCopy(), "message", r.p("text"), "clon", r.p("clon"),
                "groupId", s(g, "id"), "nomUser", name(u), "userId", s(u, "id")));
    }

    /** Push notices to the other members of the group (recorded; there is no push service here). */
    private Object groupPush(Req r) {
        JsonObject g = sv.byId("groups", r.p("groupId"));
        if (g == null) return new Answer(404, o("message", "Grupo no encontrado"));
        JsonArray to = without(g.get("miembros"), r.p("userId"));
        sv.insert("pushes", o("groupId", s(g, "id"), "userId", r.p("userId"), "message", r.p("message"), "nomUser", r.p("nomUser"), "to", to, "fecha", now()));
        return o("status", true, "sent", to.size());
    }

    // ---- meetings ----

    private boolean canSee(JsonObject q, String uid) {
        JsonObject g = sv.byId("groups", s(q, "idgrupo"));
        return s(q, "idgrupo").isEmpty() || g != null && member(g, uid) || s(q, "idadminquedada").equals(uid) || strings(q.get("inscritos")).contains(uid);
    }

    private JsonObject meetingView(JsonObject q, String viewer) {
        JsonObject v = q.deepCopy();
        v.remove("inscritos");
        v.add("usuarios", ja(strings(q.get("inscritos")).stream().map(this::user).filter(Objects::nonNull).map(u -> userView(u, viewer))));
        JsonObject t = sv.byId("routes", s(q, "idrutaprevista"));
        if (t != null) v.add("ruta", routeView(t, viewer));
        return v;
    }

    /** createQuedada and editQuedada; the date arrives as yyyy-MM-dd and is kept as dd/MM/yyyy. */
    private Object saveMeeting(Req r, JsonObject q) {
        JsonObject u = user(r.p("userId"));
        if (u == null) return new Answer(404, o("Message", "Usuario no encontrado"));
        if (r.path.endsWith("editQuedada.php") && (q == null || !s(q, "idadminquedada").equals(s(u, "id"))))
            return new Answer(q == null ? 404 : 403, o("Message", q == null ? "Quedada no encontrada" : "Solo quien creó la quedada puede editarla"));
        long day = parseDate(r.p("fecha"), "yyyy-MM-dd");
        if (day < 0 || r.p("horaInicio").isEmpty()) return new Answer(400, o("Message", "Indica la fecha y la hora de la quedada"));
        JsonObject g = sv.byId("groups", r.p("idGrupo"));
        if (!r.p("idGrupo").isEmpty() && (g == null || !member(g, s(u, "id")))) return new Answer(403, o("Message", "No perteneces a ese grupo"));
        if (q == null) q = sv.insert("meetings", o("idadminquedada", s(u, "id"), "imagen", "", "inscritos", ja(Stream.of(StubServer.el(s(u, "id"))))));
        q.addProperty("titulo", r.p("titulo"));
        q.addProperty("descripcion", r.p("descripcion"));
        q.addProperty("idgrupo", r.p("idGrupo"));
        q.addProperty("idrutaprevista", r.p("idRuta"));
        q.addProperty("iddeporte", r.p("idDeporte"));
        q.addProperty("horainicio", r.p("horaInicio"));
        q.addProperty("horafinprevista", r.p("horaFin"));
        q.addProperty("fechaquedada", date("dd/MM/yyyy", day));
        q.addProperty("maxparticipantes", r.p("maxParticipantes"));
        q.addProperty("track_url", r.p("track_url"));
        for (Upload f : r.files.values()) q.addProperty("imagen", sv.save(f, s(u, "id")));
        return meetingView(q, s(u, "id"));
    }

    private Object deleteMeeting(Req r) {
        JsonObject q = sv.byId("meetings", r.p("quedadaId"));
        if (q == null) return new Answer(404, o("Message", "Quedada no encontrada"));
        if (!s(q, "idadminquedada").equals(r.p("userId"))) return new Answer(403, o("Message", "Solo quien creó la quedada puede borrarla"));
        sv.remove("meetings", x -> x == q);
        return o("Message", "Quedada eliminada");
    }

    private Object inscription(Req r) {
        JsonObject q = sv.byId("meetings", r.p("idquedada"));
        String uid = r.p("idUser");
        if (q == null || user(uid) == null) return new Answer(404, o("Message", "Quedada no encontrada"));
        List<String> in = strings(q.get("inscritos"));
        if (in.contains(uid)) return o("Message", "Ya estás apuntado");
        if (d(s(q, "maxparticipantes")) > 0 && in.size() >= d(s(q, "maxparticipantes"))) return new Answer(400, o("Message", "La quedada está completa"));
        q.getAsJsonArray("inscritos").add(uid);
        return o("Message", "Te has apuntado a " + s(q, "titulo"));
    }

    /** Stores the sender's position in a meeting and answers every participant's last one (UserLoc). */
    private Object updateLocation(Req r) {
        JsonObject q = sv.byId("meetings", r.p("idquedada"));
        String uid = r.p("idUser");
        if (q == null || user(uid) == null) return new Answer(404, o("message", "Quedada no encontrada"));
        sv.remove("positions", p -> s(p, "idquedada").equals(s(q, "id")) && s(p, "idusuario").equals(uid));
        sv.insert("positions", o("idquedada", s(q, "id"), "idusuario", uid, "lat", d(r.p("lat")), "lon", d(r.p("lon")), "fecha", now()));
        return ja(sv.all("positions").filter(p -> s(p, "idquedada").equals(s(q, "id")))
                .map(p -> o("idusuario", s(p, "idusuario"), "nombre", name(user(s(p, "idusuario"))), "lat", p.get("lat"), "lon", p.get("lon"))));
    }

    // ---- bikes ----

    private List<JsonObject> rides(JsonObject b) {
        return sv.all("routes").filter(t -> s(t, "idmantenimiento").equals(s(b, "id")) && !s(t, "eliminado").equals("1")).collect(Collectors.toList());
    }

    /**
     * A bike (Bike) with the kilometres of its routes added and whether a service is due. The app
     * reads kmrecorridos as the initial kms it sent (kmsiniciales) and shows accumulatedKms.
     */
    private JsonObject bikeView(JsonObject b) {
        JsonObject v = b.deepCopy();
        List<JsonObject> rides = rides(b);
        double kms = d(s(b, "kmbase")) + rides.stream().mapToDouble(t -> d(s(t, "distancia"))).sum();
        v.remove("kmbase");
        v.addProperty("kmrecorridos", s(b, "kmsiniciales"));
        long due = parseDate(s(b, "fecharevision"), "yyyy-MM-dd");
        v.addProperty("accumulatedKms", Math.round(kms * 10) / 10.0);
        v.addProperty("accumulatedTime", (int) rides.stream().mapToDouble(t -> d(s(t, "tiempo"))).sum());
        v.addProperty("mantenimiento", d(s(b, "kmrevision")) > 0 && kms >= d(s(b, "kmrevision")) || due >= 0 && due <= System.currentTimeMillis());
        v.addProperty("editable", "1");
        if (!v.has("piezas")) v.add("piezas", new JsonArray());
        return v;
    }

    private Object saveBike(Req r, JsonObject b) {
        JsonObject u = user(r.p("idusuario"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        if (r.path.endsWith("editBikeWithImage.php") && (b == null || !s(b, "idusuario").equals(s(u, "id"))))
            return new Answer(b == null ? 404 : 403, o("message", "Bicicleta no encontrada"));
        if (b == null) b = sv.insert("bikes", o("idusuario", s(u, "id"), "imagen", "", "piezas", new JsonArray(), "fechaalta", now()));
        for (String k : new String[]{"nombre", "objeto", "marca", "modelo", "material", "fechacompra", "kmsiniciales", "kmrevision", "fecharevision", "fechaultimarevision", "nueva"})
            b.addProperty(k, r.p(k));
        // kmrecorridos comes back as the accumulated kms shown: the part not from routes is kept
        b.addProperty("kmbase", d(r.p("kmrecorridos")) - rides(b).stream().mapToDouble(t -> d(s(t, "distancia"))).sum());
        b.addProperty("tipo", r.p("objeto"));
        b.add("actividades", parse(r.p("actividades")).isJsonArray() ? parse(r.p("actividades")) : new JsonArray());
        for (Upload f : r.files.values()) b.addProperty("imagen", sv.save(f, s(u, "id")));
        return bikeView(b);
    }

    private Object deleteBike(Req r) {
        String id = r.p("idmantenimiento");
        if (sv.remove("bikes", b -> s(b, "id").equals(id) && s(b, "idusuario").equals(r.p("idusuario"))) == 0)
            return new Answer(404, o("message", "Bicicleta no encontrada"));
        sv.all("routes").filter(t -> s(t, "idmantenimiento").equals(id)).forEach(t -> t.addProperty("idmantenimiento", ""));
        return o("message", "Bicicleta eliminada");
    }

    private Object saveComponent(Req r, boolean edit) {
        JsonObject b = sv.byId("bikes", r.p("idmantenimiento"));
        if (b == null || !s(b, "idusuario").equals(r.p("idusuario"))) return new Answer(404, o("message", "Bicicleta no encontrada"));
        JsonArray parts = b.has("piezas") ? b.getAsJsonArray("piezas") : new JsonArray();
        b.add("piezas", parts);
        JsonObject c = null;
        for (JsonElement e : parts) if (s(e.getAsJsonObject(), "id").equals(r.p("idcomponente"))) c = e.getAsJsonObject();
        if (edit && c == null) return new Answer(404, o("message", "Componente no encontrado"));
        if (c == null) { c = o("id", sv.next("components"), "idmantenimiento", s(b, "id")); parts.add(c); }
        for (String k : new String[]{"nombre", "tipo", "marca", "modelo", "recorrido", "tamanyo", "material", "descripcion", "fechacompra", "kmrecorridos", "kmrevision", "fecharevision"})
            c.addProperty(k, r.p(k));
        return bikeView(b);
    }

    private Object deleteComponent(Req r) {
        JsonObject b = sv.byId("bikes", r.p("idmantenimiento"));
        if (b == null || !s(b, "idusuario").equals(r.p("idusuario"))) return new Answer(404, o("message", "Bicicleta no encontrada"));
        JsonArray kept = new JsonArray();
        for (JsonElement e : b.has("piezas") ? b.getAsJsonArray("piezas") : new JsonArray())
            if (!s(e.getAsJsonObject(), "id").equals(r.p("idcomponente"))) kept.add(e);
        b.add("piezas", kept);
        return bikeView(b);
    }

    // ---- notifications ----

    private void notify(String to, String title, String text) {
        sv.insert("notifications", o("idusuario", to, "titulo", title, "mensaje", text, "fecha", now(), "timestamp", System.currentTimeMillis() / 1000,
                "leida", new JsonArray(), "borrada", new JsonArray()));
    }

    private static boolean forUser(JsonObject n, String uid) {
        return (s(n, "idusuario").isEmpty() || s(n, "idusuario").equals(uid)) && !strings(n.get("borrada")).contains(uid);
    }

    private Object notifications(Req r) {
        String uid = r.p("idusuario");
        List<JsonObject> list = page(sv.all("notifications").filter(n -> forUser(n, uid)), r.p("lastId"), NEWS_PAGE);
        for (JsonObject n : list) if (!strings(n.get("leida")).contains(uid)) n.getAsJsonArray("leida").add(uid);
        return o("results", NEWS_PAGE, "notifications", ja(list.stream().map(n -> o("id", s(n, "id"), "titulo", s(n, "titulo"), "mensaje", s(n, "mensaje"),
                "fecha", s(n, "fecha"), "timestamp", n.get("timestamp")))));
    }

    private Object deleteNotification(Req r) {
        JsonObject n = sv.byId("notifications", r.p("idnotificacion"));
        if (n == null || !forUser(n, r.p("idusuario"))) return new Answer(404, o("message", "Notificación no encontrada"));
        n.getAsJsonArray("borrada").add(r.p("idusuario"));
        return o("message", "Notificación eliminada");
    }

    /** A notice from a user to the whole club. */
    private Object sendNotification(Req r) {
        JsonObject u = user(r.p("idusuario"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        if (r.p("titulo").trim().isEmpty() || r.p("mensaje").trim().isEmpty()) return new Answer(400, o("message", "Escribe un título y un mensaje"));
        notify("", r.p("titulo"), r.p("mensaje"));
        JsonArray a = sv.arr("notifications");
        a.get(a.size() - 1).getAsJsonObject().addProperty("idemisor", s(u, "id"));
        return o("message", "Notificación enviada");
    }

    // ---- passport, reservation ----

    private Object activatePassport(Req r) {
        JsonObject u = user(r.p("idUser"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        JsonObject code = sv.all("passportCodes").filter(c -> s(c, "code").equalsIgnoreCase(r.p("code").trim())).findFirst().orElse(null);
        if (code == null) return new Answer(400, o("message", "El código no es válido"));
        if (!s(code, "idusuario").isEmpty() && !s(code, "idusuario").equals(s(u, "id"))) return new Answer(400, o("message", "Este código ya se ha usado"));
        String until = date("dd/MM/yyyy", startOfToday() + (long) d(s(code, "days")) * 86_400_000L);
        code.addProperty("idusuario", s(u, "id"));
        u.addProperty("passportActive", true);
        u.addProperty("passportCode", s(code, "code"));
        u.addProperty("passportDateFinish", until);
        u.addProperty("passportImage", s(code, "imagen"));
        return o("date", until, "passportCode", s(code, "code"), "message", "Pasaporte activado hasta el " + until);
    }

    private Object reserve(Req r) {
        JsonObject u = user(r.p("idusuario"));
        if (u == null) return new Answer(404, o("error", "Usuario no encontrado"));
        if (r.p("fecha_inicio").isEmpty() || r.p("fecha_fin").isEmpty()) return new Answer(400, o("error", "Indica las fechas de la reserva"));
        if (!u.get("passportActive").getAsBoolean() || !s(u, "passportCode").equals(r.p("pass_code"))) return new Answer(400, o("error", "Necesitas un pasaporte activo para reservar"));
        sv.insert("reservations", o("idusuario", s(u, "id"), "usuario_mail", r.p("usuario_mail"), "usuario_nombre", r.p("usuario_nombre"), "email", r.p("email"),
                "fecha_inicio", r.p("fecha_inicio"), "fecha_fin", r.p("fecha_fin"), "comentario", r.p("comentario"), "pass_code", r.p("pass_code"), "fecha", now()));
        return o("message", "Solicitud de reserva enviada. Te responderán en " + r.p("usuario_mail"));
    }

    // ---- Strava ----

    private JsonObject athlete() { return sv.db.getAsJsonObject("strava").getAsJsonObject("athlete").deepCopy(); }

    private JsonObject stravaAuth(Req r) {
        String auth = r.h.getOrDefault("authorization", "").replaceFirst("(?i)^bearer\\s+", "");
        return sv.all("stravaTokens").filter(t -> s(t, "access_token").equals(auth) && d(s(t, "expires_at")) * 1000 > System.currentTimeMillis()).findFirst().orElse(null);
    }

    private static Answer stravaDenied() {
        return new Answer(401, o("message", "Authorization Error", "errors", ja(Stream.of(o("resource", "Athlete", "field", "access_token", "code", "invalid")))));
    }

    /** oauth/token: the authorization code or a refresh token gives a new access token. */
    private Object stravaToken(Req r) {
        JsonObject old = sv.all("stravaTokens").filter(t -> s(t, "refresh_token").equals(r.p("refresh_token"))).findFirst().orElse(null);
        boolean refresh = r.p("grant_type").equals("refresh_token");
        // For an authorization code, only that it is non-empty is checked, and client_id and
        // client_secret are never read. Strava instead rejects codes it did not issue and wrong
        // client credentials.
        if (refresh ? old == null : r.p("code").isEmpty())
            return new Answer(400, o("message", "Bad Request", "errors", ja(Stream.of(o("resource", "Application", "field", refresh ? "refresh_token" : "code", "code", "invalid")))));
        if (old != null) sv.remove("stravaTokens", t -> t == old);
        JsonObject t = sv.insert("stravaTokens", o("token_type", "Bearer", "access_token", token(), "refresh_token", token(),
                "expires_at", System.currentTimeMillis() / 1000 + 21600, "expires_in", 21600));
        JsonObject out = t.deepCopy();
        out.remove("id");
        if (!refresh) out.add("athlete", athlete());
        return out;
    }

    private Object stravaActivities(Req r) {
        if (stravaAuth(r) == null) return stravaDenied();
        // per_page has no upper bound here, and every valid token sees the same activity list.
        // Strava instead caps per_page at 200 and lists only the authenticated athlete's
        // activities.
        int page = Math.max(1, (int) d(r.p("page"))), per = r.p("per_page").isEmpty() ? 30 : (int) d(r.p("per_page"));
        return ja(activities().skip((long) (page - 1) * per).limit(per).map(a -> {
            JsonObject v = a.deepCopy();
            JsonArray track = a.getAsJsonArray("track");
            v.remove("track");
            v.add("start_latlng", track.size() > 0 ? track.get(0) : new JsonArray());
            v.add("end_latlng", track.size() > 0 ? track.get(track.size() - 1) : new JsonArray());
            return v;
        }));
    }

    private Stream<JsonObject> activities() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : sv.db.getAsJsonObject("strava").getAsJsonArray("activities")) out.add(e.getAsJsonObject());
        return out.stream();
    }

    private Object stravaStream(Req r) {
        if (stravaAuth(r) == null) return stravaDenied();
        String id = r.path.replaceAll(".*activities/(\\d+)/streams.*", "$1");
        JsonObject a = activities().filter(x -> s(x, "id").equals(id)).findFirst().orElse(null);
        if (a == null) return new Answer(404, o("message", "Record Not Found", "errors", ja(Stream.of(o("resource", "Activity", "field", "id", "code", "not found")))));
        JsonArray track = a.getAsJsonArray("track");
        return ja(Stream.of(o("type", "latlng", "data", track.deepCopy(), "series_type", "distance", "original_size", track.size(), "resolution", "high")));
    }

    private Object stravaImported(Req r) {
        String uid = r.p("idusuario"), id = r.p("idstrava");
        if (sv.all("stravaImports").anyMatch(x -> s(x, "idusuario").equals(uid) && s(x, "idstrava").equals(id)))
            return o("error", "Esta actividad de Strava ya está importada");
        sv.insert("stravaImports", o("idusuario", uid, "idstrava", id, "fecha", now()));
        return o("status", true);
    }

    // ---- Garmin ----

    private Object garminRequestToken(Req r) {
        // No OAuth 1.0a signature or consumer key is checked before tokens are issued, unlike
        // Garmin's request-token endpoint, which rejects unsigned requests.
        JsonObject t = sv.insert("garminTokens", o("oauth_token", token(), "oauth_token_secret", token(), "state", "request"));
        return "oauth_token=" + s(t, "oauth_token") + "&oauth_token_secret=" + s(t, "oauth_token_secret");
    }

    private Object garminToken(Req r) {
        JsonObject req = sv.all("garminTokens").filter(t -> s(t, "state").equals("request") && s(t, "oauth_token").equals(r.p("oauth_token"))).findFirst().orElse(null);
        JsonObject u = user(r.p("idusuario"));
        if (req == null || u == null || r.p("oauth_verifier").isEmpty()) return new Answer(401, o("message", "Token de Garmin no válido"));
        req.addProperty("state", "used");
        u.addProperty("garmin_oauth_token", token());
        u.addProperty("garmin_oauth_token_secret", token());
        return o("oauth_token", s(u, "garmin_oauth_token"), "oauth_token_secret", s(u, "garmin_oauth_token_secret"));
    }

    private Object garminUserId(Req r) {
        JsonObject u = user(r.p("idusuario"));
        if (u == null || s(u, "garmin_oauth_token").isEmpty() || !s(u, "garmin_oauth_token").equals(r.p("oauth_token")) || !s(u, "garmin_oauth_token_secret").equals(r.p("oauth_token_secret")))
            return new Answer(401, o("message", "Token de Garmin no válido"));
        if (s(u, "idusuario_garmin").isEmpty()) u.addProperty("idusuario_garmin", "G" + s(u, "id") + "-" + token().substring(0, 8));
        return o("idusuario_garmin", s(u, "idusuario_garmin"), "oauth_token", s(u, "garmin_oauth_token"), "oauth_token_secret", s(u, "garmin_oauth_token_secret"));
    }

    private Object garminDelete(Req r) {
        JsonObject u = user(r.p("idusuario"));
        if (u == null) return new Answer(404, o("message", "Usuario no encontrado"));
        for (String k : new String[]{"garmin_oauth_token", "garmin_oauth_token_secret", "idusuario_garmin"}) u.addProperty(k, "");
        return o("oauth_token", "", "oauth_token_secret", "", "idusuario_garmin", "");
    }

    // ---- SOS ----

    private Object sosPhone(Req r) {
        JsonObject loc = sv.byId("sosLocations", r.p("sql_id").trim());
        if (loc == null) return new Answer(404, o("error", true, "message", "Ubicación no encontrada"));
        loc.addProperty("phone", r.p("number"));
        return o("status", true, "id", s(loc, "id"));
    }
}

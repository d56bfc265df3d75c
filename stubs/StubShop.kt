// Stub shop server: stands in for the shop's web API (https://shop.example). In-process HTTPS on localhost with
// stubs/localhost.p12; data in memory, seeded below; the SMS texts it "sends" go to outbox and stdout.
package com.velbemex.shop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the app's JSON API from in-memory data over local HTTPS. On first use it seeds Ana's
 * order history, loads the keystore and starts a server on a free port. Each request goes to
 * handle, which reads the sid cookie and requires that session's CSRF token on a POST. It then
 * dispatches the method and path to route, mapping a Failure to its status and any other exception
 * to 400 with an error message. Checkout relies on earlier calls sharing one request_id: price,
 * then an OTP request and verify, then a checkout whose expected total and policy acceptance must
 * match. The sessions, codes and placed orders live only as long as the process.
 */
object StubShop {
    private val data=JSONObject("""{"products":[
{"id":"tee","name":"Classic Tee","price_centavos":45000,"options":[{"id":"size","name":"Size","values":["S","M","L"]},{"id":"color","name":"Colour","values":["Black","White"]}]},
{"id":"mug","name":"Photo Mug","price_centavos":35000,"options":[{"id":"capacity","name":"Capacity","values":["11 oz","15 oz"]}]},
{"id":"poster","name":"Art Poster","price_centavos":125000,"options":[{"id":"paper","name":"Paper","values":["Matte","Glossy"]}]}],
"policy":{"id":"terms-2026","title":"Terms of sale","requires_acceptance":true},"program":{"name":"NPS Affiliate Program","open":true},
"customers":{"ana@example.com":{"password":"correct-horse-9","orders":[],"profile":{"name":"Ana Reyes","mobile":"09171234567","addresses":[{"full_address":"12 Mabini St, Quezon City"}]},
"affiliate":{"name":"Ana Reyes Designs","member_status":"pending_review","earnings_enabled":true,"designs":[{"title":"Jeepney Sunset","status":"approved"}],
"earnings":[{"description":"Jeepney Sunset tee","amount_centavos":4500}],"payouts":[{"amount_centavos":4500,"status":"requested"}]}}}}""")
    private val customers=data.getJSONObject("customers")
    val outbox=mutableListOf<String>()
    /** Session cookie -> (email, CSRF token). */
    val sessions=mutableMapOf<String,Pair<String,String>>()
    private val loginCodes=mutableMapOf<String,String>();private val otps=mutableMapOf<String,JSONObject>();private val placed=mutableMapOf<String,JSONObject>()
    val ssl:SSLContext=SSLContext.getInstance("TLS");val base:String

    init{
        for(i in 1..7)customer("ana@example.com").getJSONArray("orders").put(order("NPS-100$i",if(i==7)"Shipped" else "Delivered",i*45000L,"2026-0$i-15T09:00:00Z"))
        val keys=KeyStore.getInstance("PKCS12");val pass="changeit".toCharArray();FileInputStream("stubs/localhost.p12").use{keys.load(it,pass)}
        ssl.init(KeyManagerFactory.getInstance("SunX509").apply{init(keys,pass)}.keyManagers,TrustManagerFactory.getInstance("PKIX").apply{init(keys)}.trustManagers,null)
        val server=HttpsServer.create(InetSocketAddress("127.0.0.1",0),0);server.httpsConfigurator=HttpsConfigurator(ssl);server.createContext("/"){handle(it)};server.start()
        base="https://localhost:${server.address.port}"
    }

    /** For a test or the launcher: trusts the stub's certificate and points the app (shop.base) at it. */
    fun connect(){HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory);System.setProperty("shop.base",base)}
    fun customer(email:String):JSONObject=customers.getJSONObject(email)

    private class Failure(val status:Int,message:String):Exception(message)
    private fun fail(status:Int,message:String):Nothing=throw Failure(status,message)

    private fun handle(ex:HttpExchange){
        val(status,reply)=try{
            val sid=Regex("sid=([\\w-]+)").find(ex.requestHeaders.getFirst("Cookie").orEmpty())?.groupValues?.get(1);val session=sessions[sid]
            // A POST that carries a session must carry its CSRF token too.
            if(session!=null&&ex.requestMethod=="POST"&&ex.requestHeaders.getFirst("X-CSRF-Token")!=session.second)fail(403,"Missing or wrong CSRF token.")
            200 to route(ex,ex.requestMethod+" "+ex.requestURI.path,JSONObject(ex.requestBody.readBytes().decodeToString().ifBlank{"{}"}),sid,session?.first)
        }catch(e:Exception){(if(e is Failure)e.status else 400) to JSONObject().put("error",e.message)}
        val bytes=reply.toString().toByteArray();ex.responseHeaders.add("Content-Type","application/json");ex.sendResponseHeaders(status,bytes.size.toLong());ex.responseBody.use{it.write(bytes)}
    }

    private fun route(ex:HttpExchange,route:String,b:JSONObject,sid:String?,email:String?):Any=when(route){
        "GET /api/shop/products"->JSONObject().put("items",data["products"])
        "POST /api/shop/price"->price(b)
        "GET /api/policies"->data["policy"]
        "POST /api/checkout/otp/request"->{
            val mobile=mobile(b.optString("mobile"))?:fail(400,"Enter a valid Philippine mobile number.");val token=UUID.randomUUID().toString()
            otps[token]=JSONObject().put("request_id",b.optString("request_id")).put("mobile",mobile).put("code",send(mobile,"checkout"))
            JSONObject().put("token",token).put("message","We sent a checkout code to $mobile.")
        }
        "POST /api/checkout/otp/verify"->JSONObject().put("verified",otps[b.optString("token")]?.takeIf{it["request_id"]==b.optString("request_id")&&it["mobile"]==mobile(b.optString("mobile"))&&it["code"]==b.optString("code")}?.put("verified",true)!=null)
        // The same request_id gets the same order back; a refused checkout places nothing.
        "POST /api/checkout"->placed.getOrPut(b.optString("request_id")){checkout(b,email)}
        "POST /api/customer/signup"->{
            val name=b.optString("name").trim();val address=b.optString("email").trim().lowercase();val password=b.optString("password")
            if(name.length !in 2..100)fail(400,"Enter a name of 2 to 100 characters.")
            if(password.length !in 12..200)fail(400,"Use a password of 12 to 200 characters.")
            if('@' !in address||customers.has(address))fail(400,"That email address is already in use.")
            customers.put(address,JSONObject().put("password",password).put("orders",JSONArray()).put("profile",JSONObject().put("name",name).put("mobile","").put("addresses",JSONArray())))
            JSONObject().put("message","We sent a verification link to $address. Open it, then log in.")
        }
        "POST /api/customer/login"->{
            val address=b.optString("email").trim().lowercase()
            if(customers.optJSONObject(address)?.optString("password")!=b.optString("password"))fail(401,"Wrong email or password.")
            login(ex,address)
        }
        "POST /api/customer/logout"->{sessions.remove(sid);JSONObject().put("ok",true)}
        "POST /api/customer/phone-login/request"->{
            val mobile=mobile(b.optString("mobile"));owner(mobile);loginCodes[mobile!!]=send(mobile,"login")
            JSONObject().put("message","We sent a login code to $mobile.").put("retry_after_seconds",60)
        }
        "POST /api/customer/phone-login/verify"->{
            val mobile=mobile(b.optString("mobile"))
            if(mobile==null||loginCodes.remove(mobile)!=b.optString("code"))fail(401,"That code is wrong or has expired.")
            login(ex,owner(mobile))
        }
        "GET /api/customer/profile"->account(signedIn(email))
        "GET /api/customer/orders"->{
            val orders=customer(signedIn(email)).getJSONArray("orders");val page=ex.requestURI.query.orEmpty().substringAfter("page=").toIntOrNull()?:1
            JSONObject().put("items",JSONArray((orders.length()-1 downTo 0).map{orders[it]}.drop((page-1)*5).take(5))).put("total",orders.length())
        }
        "GET /api/affiliate/program"->data["program"]
        "GET /api/affiliate/dashboard"->customer(signedIn(email)).optJSONObject("affiliate")?:fail(404,"Not an affiliate.")
        else->fail(404,"Not found.")
    }

    private fun signedIn(email:String?)=email?:fail(401,"Please sign in.")
    private fun account(email:String)=JSONObject().put("email",email).put("profile",customer(email).getJSONObject("profile"))
    private fun login(ex:HttpExchange,email:String):JSONObject{
        val sid=UUID.randomUUID().toString();val csrf=UUID.randomUUID().toString();sessions[sid]=email to csrf
        ex.responseHeaders.add("Set-Cookie","sid=$sid; Path=/; HttpOnly");return account(email).put("csrf",csrf)
    }
    // 0917-123-4567, 09171234567 and +639171234567 are the same number: 09171234567.
    private fun mobile(text:String)=text.filter{it.isDigit()||it=='+'}.replace(Regex("^\\+63"),"0").takeIf{Regex("09\\d{9}").matches(it)}
    private fun owner(mobile:String?)=customers.keys().asSequence().firstOrNull{mobile!=null&&mobile(customer(it).getJSONObject("profile").optString("mobile"))==mobile}?:fail(404,"No account uses that mobile number.")
    private fun send(mobile:String,purpose:String):String{
        val code="%06d".format(Random.nextInt(1_000_000));outbox+="To $mobile: your NPS $purpose code is $code";println("[stub sms] "+outbox.last());return code
    }

    private fun price(b:JSONObject):JSONObject{
        val items=objects(b.optJSONArray("items")).ifEmpty{fail(400,"Your cart is empty.")};val lines=JSONArray();var total=0L
        for(item in items){
            val product=objects(data.getJSONArray("products")).firstOrNull{it["id"]==item.optString("product_id")}?:fail(400,"Unknown product.")
            for(option in objects(product.getJSONArray("options"))){val values=option.getJSONArray("values")
                if(List(values.length()){values[it]}.none{it==item.optJSONObject("options")?.optString(option.getString("id"))})fail(400,"Choose a ${option["name"]} for ${product["name"]}.")}
            val quantity=item.optInt("quantity",1);val amount=product.getLong("price_centavos")*quantity;total+=amount
            lines.put(JSONObject().put("name",product["name"]).put("quantity",quantity).put("amount_centavos",amount))
        }
        return JSONObject().put("lines",lines).put("total_centavos",total)
    }
    private fun checkout(b:JSONObject,email:String?):JSONObject{
        val total=price(b).getLong("total_centavos");val otp=otps[b.optString("checkout_otp_token")]
        if(otp?.optBoolean("verified")!=true||otp["request_id"]!=b.optString("request_id"))fail(403,"Verify your mobile number first.")
        if(b.optLong("expected_total_centavos")!=total)fail(409,"The total has changed. Get the price again.")
        val policy=data.getJSONObject("policy");val acceptance=b.optJSONObject("policy_acceptance")
        if(policy.getBoolean("requires_acceptance")&&(acceptance?.optBoolean("accepted")!=true||acceptance.optString("bundle_id")!=policy["id"]))fail(400,"Accept the ${policy["title"]} to place the order.")
        val order=order("NPS-"+(2001+placed.size),"Processing",total,Instant.now().toString());email?.let{customer(it).getJSONArray("orders").put(order)};return order
    }
    private fun order(number:String,status:String,total:Long,at:String)=JSONObject().put("number",number).put("status",status).put("total_centavos",total).put("created_at",at).put("updates",JSONArray().put(JSONObject().put("at",at).put("status","Order placed")))
}

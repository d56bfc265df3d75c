/*
 * Builds the whole shop UI as one Compose tree: a scaffold whose bottom bar switches a route
 * string between the product list, the cart with its checkout, the tracked order and the account
 * screens. All state lives in holders remembered inside ShopApp and is passed down as values or
 * callbacks, so the helpers below read and write it but own none of it. Each server call runs
 * through the run wrapper, which sets busy and turns a thrown exception into the error line.
 * Checkout needs a quote, a verified code and, when the policy asks for it, acceptance before an
 * order can be placed. A placed order resets the checkout state through finish.
 */
package com.velbemex.shop

import android.os.SystemClock
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The cart's customer fields; checkoutSms reads the mobile as fields[2].
internal val customerKeys=listOf("name","email","mobile","address")

@Composable
fun ShopApp(){
    val scope=rememberCoroutineScope()
    // screen holds the route. Shop, Cart and Track are drawn here, and any other value (the bottom
    // bar's Orders and Profile, or a route AccountScreen sets) goes to AccountScreen unchanged.
    // account is null when signed out, which hides Log out. busy disables the buttons and fields
    // while a request runs.
    val screen=remember{mutableStateOf("Shop")};val account=remember{mutableStateOf<JSONObject?>(null)};val busy=remember{mutableStateOf(false)};val error=remember{mutableStateOf("")}
    val products=remember{mutableStateOf(listOf<JSONObject>())};val cart=remember{mutableStateListOf<JSONObject>()};val order=remember{mutableStateOf<JSONObject?>(null)}
    // fields keeps the four customer values in customerKeys order, so index 2 is always the
    // mobile. requestId is one random UUID per checkout, and only finish renews it, so the price,
    // code and submit calls in between all share it.
    val fields=remember{mutableStateListOf("","","","")};val requestId=remember{mutableStateOf(UUID.randomUUID().toString())};val policies=remember{mutableStateOf<JSONObject?>(null)};val quote=remember{mutableStateOf<JSONObject?>(null)};val accepted=remember{mutableStateOf(false)}
    // These holders carry the checkout-code step between Send code, Verify and Place order. finish
    // clears every one of them along with submitted.
    val token=remember{mutableStateOf("")};val smsMessage=remember{mutableStateOf<String?>(null)};val code=remember{mutableStateOf("")};val verified=remember{mutableStateOf(false)};val submitted=remember{mutableStateOf<JSONObject?>(null)}
    // Every request runs here; a failure shows its message (the server's error text).
    val run:(suspend()->Unit)->Unit={block->scope.launch{busy.value=true;error.value="";try{block()}catch(e:Exception){error.value=e.message?:e.toString()}finally{busy.value=false}}}
    // A placed order empties the cart, starts a new checkout and opens the order.
    val finish:(JSONObject)->Unit={o->cart.clear();policies.value=null;quote.value=null;accepted.value=false;token.value="";smsMessage.value=null;code.value="";verified.value=false;submitted.value=null;requestId.value=UUID.randomUUID().toString();order.value=o;screen.value="Track"}
    // Loads the catalogue once, on first composition, through run, so a failure appears in the
    // error line. A reply without items gives an empty list through objects.
    LaunchedEffect(Unit){run{products.value=objects(ShopApi.get("/api/shop/products").optJSONArray("items"))}}
    MaterialTheme{Scaffold(
        topBar={Column(Modifier.statusBarsPadding().padding(horizontal=16.dp)){
            // account is cleared only after the logout call returns. If the call throws, run shows
            // the error and the user stays signed in on screen.
            Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Image(painterResource(R.drawable.dsc_wordmark),null);if(account.value!=null)TextButton(onClick={run{ShopApi.post("/api/customer/logout",JSONObject());account.value=null}},enabled=!busy.value){Text("Log out")}}
            if(error.value.isNotBlank())Text(error.value,color=MaterialTheme.colorScheme.error)
        }},
        bottomBar={NavigationBar{listOf(Triple("Shop","Shop",R.drawable.ic_shop),Triple("Cart","Cart",R.drawable.ic_cart),Triple("Orders","Orders",R.drawable.ic_order_updates),Triple("Account","Profile",R.drawable.ic_profile)).forEach{(label,route,icon)->NavigationBarItem(screen.value==route,{screen.value=route},{Icon(painterResource(icon),label)},label={Text(label)})}}}
    ){pad->Column(Modifier.padding(pad).padding(horizontal=16.dp)){when(val s=screen.value){
        "Shop"->LazyColumn(verticalArrangement=Arrangement.spacedBy(12.dp)){val list=products.value;items(list.size,ProductItemKeyLookup({p:Any->(p as JSONObject).get("id")},list),ProductItemContentType(ProductItemNullContentType,list)){ProductCard(list[it],cart::add)}}
        "Cart"->LazyColumn(verticalArrangement=Arrangement.spacedBy(8.dp)){
            item{Heading("Your cart");if(cart.isEmpty())Text("Nothing in your cart yet.")}
            // Option values are joined with joinToString's default ", " in the order keys() yields
            // them. For example, a tee with size M and colour Black shows "Classic Tee × 1 — M,
            // Black", as the tests expect.
            items(cart){l->Text(l.optString("name")+" × "+l.optInt("quantity")+" — "+l.getJSONObject("options").let{o->o.keys().asSequence().joinToString{o.getString(it)}})}
            item{
                // The label capitalises the key, so "mobile" becomes "Mobile", the label the tests
                // type into. Index 2 gets the phone keyboard because it is the mobile.
                customerKeys.forEachIndexed{i,k->Field(k.replaceFirstChar{it.titlecase()},fields[i],{x:String->fields[i]=x},if(i==2)KeyboardType.Phone else KeyboardType.Text,!busy.value)}
                // The quote lines and the policy shown below come from whatever loadCheckoutPrice
                // stores in quote and policies.
                Button(onClick={run{loadCheckoutPrice(customerKeys,cart,fields,requestId,policies,quote,accepted)}},enabled=!busy.value){Text("Get price")}
                quote.value?.let{q->objects(q.optJSONArray("lines")).forEach{Text(it.optString("name")+" × "+it.optInt("quantity")+": "+money(it.optLong("amount_centavos")))};Text("Total: "+money(q.optLong("total_centavos")),fontWeight=FontWeight.Bold)}
                // requires is false until a bundle with requires_acceptance true is loaded. Until
                // then there is no checkbox, and acceptance is not a condition for Place order.
                val bundle=policies.value;val requires=bundle?.optBoolean("requires_acceptance")==true
                bundle?.let{b->Text(b.optString("title"));if(requires)Row(verticalAlignment=Alignment.CenterVertically){Checkbox(accepted.value,{accepted.value=it});Text("I accept the "+b.optString("title"))}}
                Button(onClick={run{requestCheckoutOtp(fields,requestId,token,smsMessage,verified)}},enabled=!busy.value){Text("Send code")}
                // The code field and Verify appear only once smsMessage is non-null. The status
                // line reads verified.
                smsMessage.value?.let{m->Text(m);Field("Code",code.value,{x:String->code.value=x},KeyboardType.Number,!busy.value);Button(onClick={run{verifyCheckoutOtp(fields,requestId,token,code,verified)}},enabled=!busy.value){Text("Verify")};Text(if(verified.value)"Mobile verified" else "Not verified yet")}
                val price=quote.value
                // The button is enabled only while price is non-null, so the !! cannot throw on a
                // click. Placing an order needs all of these: no request running, a quote, a
                // verified code and, when required, acceptance.
                Button(onClick={run{submitCheckout(price!!,submitted,customerKeys,cart,fields,requestId,token,requires,bundle,finish)}},enabled=!busy.value&&price!=null&&verified.value&&(!requires||accepted.value)){Text("Place order")}
            }
        }
        "Track"->order.value?.let{o->Column{Heading("Order "+o.optString("number"));Text(o.optString("status"));Text("Total: "+money(o.optLong("total_centavos")));objects(o.optJSONArray("updates")).forEach{Text(it.optString("at")+": "+it.optString("status"))}}}
        else->AccountScreen(s,account.value,{account.value=it},busy.value,run,{screen.value=it},{order.value=it;screen.value="Track"})
    }}}}
}

/**
 * selections is remembered per card, so choices survive recomposition and are not cleared after an
 * item is added to the cart.
 */
@Composable
private fun ProductCard(product:JSONObject,add:(JSONObject)->Unit){
    // Option id -> chosen value; Add to cart waits for every option.
    val selections=remember{mutableStateMapOf<String,String>()};val options=objects(product.optJSONArray("options"))
    Card(Modifier.fillMaxWidth()){Column(Modifier.padding(16.dp)){
        Heading(product.optString("name"));Text(money(product.optLong("price_centavos")))
        options.forEach{o->val id=o.getString("id");val values=o.getJSONArray("values");Text(o.optString("name"),fontWeight=FontWeight.Bold)
            // The row and its radio button both write the same choice, so tapping either the label
            // or the button selects v. Tapping it again rewrites the same value, so the choice
            // stays selected.
            Row{List(values.length()){values.getString(it)}.forEach{v->Row(Modifier.selectable(selections[id]==v,onClick=OptionRowSelect(selections,id,v)).padding(end=8.dp),verticalAlignment=Alignment.CenterVertically){RadioButton(selections[id]==v,OptionRadioSelect(selections,id,v));Text(v)}}}}
        // Each tap adds a new cart line with quantity 1, so adding the same product and choices
        // twice gives two lines rather than quantity 2. options copies the map as it stands at
        // that moment. A product without options is enabled at once, because all() on an empty
        // list is true.
        Button(onClick={add(JSONObject().put("product_id",product.get("id")).put("name",product.optString("name")).put("quantity",1).put("options",JSONObject(selections.toMap())))},enabled=options.all{selections.containsKey(it.getString("id"))}){Text("Add to cart")}
    }}
}

// Amounts are whole centavos: 125000 shows as "₱1,250.00".
internal fun money(centavos:Long)="₱%,d.%02d".format(Locale.US,centavos/100,centavos%100)

/**
 * The mobile is sent as typed. fields[2] depends on customerKeys keeping mobile third.
 */
internal fun checkoutSms(fields:SnapshotStateList<String>,requestId:MutableState<String>)=JSONObject().put("request_id",requestId.value).put("mobile",fields[2])

/**
 * zip pairs each key with the field at the same index, for example mobile with fields[2]. The cart
 * lines go out as they are.
 */
internal fun checkoutPayload(customerKeys:List<String>,cart:List<JSONObject>,fields:SnapshotStateList<String>,requestId:MutableState<String>)=
    JSONObject().put("request_id",requestId.value).put("customer",JSONObject(customerKeys.zip(fields).toMap())).put("items",JSONArray(cart))

/**
 * finish runs only when post returns. A thrown error skips it, so the cart and the checkout state
 * stay as they were.
 */
internal suspend fun checkoutSubmit(finish:(JSONObject)->Unit,body:JSONObject)=finish(ShopApi.post("/api/checkout",body))

@Composable fun Heading(text:String)=Text(text,style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold)
@Composable fun Field(label:String,value:String,onChange:(String)->Unit,keyboardType:KeyboardType=KeyboardType.Text,enabled:Boolean=true)=
    OutlinedTextField(value,onChange,Modifier.fillMaxWidth(),enabled=enabled,label={Text(label)},keyboardOptions=KeyboardOptions(keyboardType=keyboardType),singleLine=true)
/**
 * A null array gives an empty list, so the !! is reached only when length is above zero. An
 * element that is not an object makes getJSONObject throw.
 */
fun objects(array:JSONArray?):List<JSONObject> =List(array?.length()?:0){array!!.getJSONObject(it)}

/**
 * These are fixed texts used as button contents. The tests find buttons by these strings, for
 * example Next and Previous on the orders pages.
 */
@Composable fun PreviousPageLabel()=Text("Previous")
@Composable fun NextPageLabel()=Text("Next")
@Composable fun SignInLabel()=Text("Sign in")
@Composable fun EmailChipLabel()=Text("Email")
@Composable fun SignUpChipLabel()=Text("Sign up")
@Composable fun PasswordLabel()=Text("Password")
@Composable fun MyOrdersLabel()=Text("My orders")
@Composable fun SaveProfileLabel()=Text("Update profile")
@Composable fun AffiliateLabel()=Text("Affiliate")
@Composable fun VerifyCodeLabel()=Text("Verify code")
@Composable fun OrdersEmptyNotice()=Text("You have not placed any orders yet.")

/**
 * weight(1f) lets the text column take the remaining width, which keeps Track at the end. track
 * receives the listed order object itself.
 */
@Composable fun OrderRow(order:JSONObject,track:(JSONObject)->Unit)=Card(Modifier.fillMaxWidth()){Row(Modifier.padding(12.dp),verticalAlignment=Alignment.CenterVertically){
    Column(Modifier.weight(1f)){Text(order.optString("number"),fontWeight=FontWeight.Bold);Text(order.optString("status")+" · "+money(order.optLong("total_centavos"))+" · "+order.optString("created_at"))}
    TextButton(onClick={track(order)}){Text("Track")}
}}
@Composable fun DesignRow(design:JSONObject)=Text(design.optString("title")+" · "+design.optString("status"))
@Composable fun EarningRow(earning:JSONObject)=Text(earning.optString("description")+": "+money(earning.optLong("amount_centavos")))
@Composable fun PayoutRow(payout:JSONObject)=Text("Payout "+payout.optString("status")+": "+money(payout.optLong("amount_centavos")))

// Sign-up only shows the server's verification notice; login hands the account on.
suspend fun signUpOrLogin(signup:Boolean,email:String,password:String,name:String,verificationNotice:MutableState<String>,updateAccount:(JSONObject)->Unit){
    // Name and email are trimmed, but the password is sent as typed. The notice becomes the
    // reply's message, or an empty string when the reply has none. A login reply is passed whole
    // to updateAccount.
    if(signup)verificationNotice.value=ShopApi.post("/api/customer/signup",JSONObject().put("name",name.trim()).put("email",email.trim()).put("password",password)).optString("message")
    else updateAccount(ShopApi.post("/api/customer/login",JSONObject().put("email",email.trim()).put("password",password)))
}
suspend fun updateProfile(updateAccount:(JSONObject)->Unit)=updateAccount(ShopApi.get("/api/customer/profile"))
suspend fun sendSmsCode(mobile:String,notice:MutableState<String>,code:MutableState<String>,retryAt:MutableLongState){
    val response=ShopApi.post("/api/customer/phone-login/request",JSONObject().put("mobile",mobile))
    // retryAt is a monotonic elapsedRealtime deadline: a retry_after_seconds of 60 gives now plus
    // 60000 ms, and a missing field gives now, meaning no wait. Clearing code stops an old code
    // from being sent against the new one.
    notice.value=response.optString("message");code.value="";retryAt.longValue=SystemClock.elapsedRealtime()+response.optLong("retry_after_seconds")*1000
}
/**
 * The mobile goes out as typed, and the verify reply is handed to signedIn.
 */
suspend fun verifySmsCode(mobile:String,code:String,signedIn:(JSONObject)->Unit)=signedIn(ShopApi.post("/api/customer/phone-login/verify",JSONObject().put("mobile",mobile).put("code",code)))

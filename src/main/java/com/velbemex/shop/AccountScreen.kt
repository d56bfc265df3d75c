/*
 * Renders the customer account area as one lazy list whose content is chosen by the screen string:
 * paged orders, an affiliate view, or the sign-in and profile forms. AccountScreen keeps form and
 * paging state in remembered Compose state, and a LaunchedEffect fetches JSON through load into
 * data whenever the screen, page or account changes, except on Profile. All network work is handed
 * to the caller's run callback, and busy disables the buttons and fields. SmsLogin is a separate
 * sub-form with its own number, code and resend-countdown state, shown in place of the email form.
 */
package com.velbemex.shop

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun AccountScreen(
    screen:String,account:JSONObject?,updateAccount:(JSONObject)->Unit,busy:Boolean,run:(suspend()->Unit)->Unit,navigate:(String)->Unit,track:(JSONObject)->Unit
){
    // These form values are remembered without a key, so typed text survives switching between
    // screens while the composable stays in the composition.
    val signup=remember{mutableStateOf(false)};val name=remember{mutableStateOf("")};val verificationNotice=remember{mutableStateOf("")};val email=remember{mutableStateOf("")};val password=remember{mutableStateOf("")}
    val smsLogin=remember{mutableStateOf(false)}
    // Keyed on screen, so every screen change starts from null and shows no stale rows from the
    // previous screen.
    val data=remember(screen){mutableStateOf<JSONObject?>(null)}
    // The page is not keyed on screen, so the last orders page is kept when the user leaves Orders
    // and comes back.
    val page=remember{mutableIntStateOf(1)}
    // Profile renders only from account, so it needs no fetch; load would also yield null for it.
    LaunchedEffect(screen,page.intValue,account){ if(screen!="Profile")run{load(screen,account,page,data)} }
    val headline=if(screen=="Orders")"My orders" else if(screen=="Affiliate")"Affiliate dashboard" else "My account"
    LazyColumn(Modifier.fillMaxWidth(),contentPadding=PaddingValues(vertical=12.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){
        item{Card(colors=CardDefaults.cardColors(containerColor=Color(0xFF152033))){Column(Modifier.fillMaxWidth().padding(20.dp)){Text("NORTHWIND PRINT SHOP",color=Color(0xFFF6CF1F),fontWeight=FontWeight.Bold,style=MaterialTheme.typography.labelMedium);Text(headline,color=Color.White,style=MaterialTheme.typography.headlineMedium,fontWeight=FontWeight.ExtraBold)}}}
        when(screen){
            "Orders"->{
                val orders=objects(data.value?.optJSONArray("items"))
                // The empty notice waits for a response, because data starts null on each screen and
                // stays null while a page is loading.
                if(data.value!=null&&orders.isEmpty()) item{OrdersEmptyNotice()}
                items(orders){o->OrderRow(o,track)}
                // Both buttons clear data so the old page and the empty notice vanish until the
                // new response. Next stays enabled while page*5 is below total: with total 12,
                // pages 1 and 2 allow Next (5 and 10), page 3 does not (15). While data is null,
                // total reads 0, so Next is off during loading.
                item{Row(horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.Top){OutlinedButton(onClick={page.intValue-=1;data.value=null},enabled=!busy&&page.intValue>1){PreviousPageLabel()};OutlinedButton(onClick={page.intValue+=1;data.value=null},enabled=!busy&&page.intValue*5<(data.value?.optInt("total")?:0)){NextPageLabel()}}}
            }
            "Affiliate"->{
                item{
                    // Signed-out users see the public program data from /api/affiliate/program, if
                    // it has loaded.
                    if(account==null){
                        Text("Sign in with your NPS customer account to view your Affiliate dashboard.")
                        data.value?.let{Heading(it.optString("name"));Text(if(it.optBoolean("open"))"Applications are open." else "Applications are currently closed.")}
                        Button(onClick={navigate("Profile")},enabled=!busy){SignInLabel()}
                    } else {
                        data.value?.let{d->
                            Heading(d.optString("name","Affiliate"))
                            // A status such as "pending_review" shows as "Pending review"; a
                            // missing one shows "Private preview".
                            Text(d.optString("member_status","Private preview").replace('_',' ').replaceFirstChar{it.titlecase()})
                            Text("Designs: "+(d.optJSONArray("designs")?.length()?:0))
                            // The counts appear only when earnings_enabled is true, but the rows
                            // below are listed whenever the arrays are present.
                            if(d.optBoolean("earnings_enabled")){Text("Earnings entries: "+(d.optJSONArray("earnings")?.length()?:0));Text("Payout requests: "+(d.optJSONArray("payouts")?.length()?:0))}
                        }
                    }
                }
                // Rows follow the summary item in the order designs, earnings, payouts.
                items(objects(data.value?.optJSONArray("designs"))){d->DesignRow(d)}
                items(objects(data.value?.optJSONArray("earnings"))){e->EarningRow(e)}
                items(objects(data.value?.optJSONArray("payouts"))){p->PayoutRow(p)}
            }
            "Profile"->item{
                val profile=account?.optJSONObject("profile")
                if(account==null){
                    // The email chip counts as selected only when neither sign-up nor SMS is on;
                    // every mode switch clears the typed password.
                    Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){FilterChip(selected=!signup.value&&!smsLogin.value,onClick={signup.value=false;smsLogin.value=false;password.value=""},enabled=!busy,label={EmailChipLabel()});FilterChip(selected=signup.value,onClick={signup.value=true;smsLogin.value=false;password.value="";verificationNotice.value=""},enabled=!busy,label={SignUpChipLabel()})}
                    // Turning SMS on also leaves sign-up mode, so the two modes never overlap.
                    TextButton(onClick={smsLogin.value=!smsLogin.value;signup.value=false;password.value=""},enabled=!busy){Text(if(smsLogin.value)"Use email instead" else "Log in with SMS")}
                    if(smsLogin.value) SmsLogin(busy,run,updateAccount)
                    else{
                        Heading(if(signup.value) "Create your NPS account" else "Log in to your account")
                        if(verificationNotice.value.isNotBlank())Text(verificationNotice.value)
                        // The if covers only the Full name field; the email and password fields
                        // show in both modes.
                        if(signup.value)Field("Full name",name.value,{x:String->name.value=x},enabled=!busy);Field("Email address",email.value,{x:String->email.value=x},KeyboardType.Email,!busy);OutlinedTextField(password.value,{password.value=it},Modifier.fillMaxWidth(),enabled=!busy,label={PasswordLabel()},visualTransformation=PasswordVisualTransformation(),keyboardOptions=KeyboardOptions(keyboardType=KeyboardType.Password),singleLine=true)
                        // The if-expression is the last operand: sign-up needs a trimmed name of 2
                        // to 100 characters and a password of 12 to 200, while log-in needs only a
                        // non-blank password. An 11-character password keeps Create account
                        // disabled.
                        val canSubmit=!busy&&email.value.isNotBlank()&&if(signup.value)name.value.trim().length in 2..100&&password.value.length in 12..200 else password.value.isNotBlank()
                        // The field values are read when the button is clicked, and
                        // verificationNotice is passed along with them.
                        Button(onClick={run{signUpOrLogin(signup.value,email.value,password.value,name.value,verificationNotice,updateAccount)}},enabled=canSubmit){Text(if(signup.value) "Create account" else "Log in")}
                        if(signup.value)Text("Use a password with at least 12 characters.")
                    }
                } else {
                    // A missing profile or a blank name both fall back to the generic heading.
                    if(profile!=null)Heading(profile.optString("name").ifBlank{"Customer profile"}) else Heading("Customer profile")
                    Text(account.optString("email"));profile?.optString("mobile")?.takeIf{it.isNotBlank()}?.let{Text(it)}; objects(profile?.optJSONArray("addresses")).forEach{Text(it.optString("full_address"),Modifier.padding(top=8.dp))}
                    OutlinedButton(onClick={navigate("Orders")},enabled=!busy){MyOrdersLabel()};TextButton(onClick={run{updateProfile(updateAccount)}},enabled=!busy){SaveProfileLabel()}
                }
                // The affiliate entry shows both signed in and signed out; the Affiliate screen
                // picks its endpoint from account.
                HorizontalDivider(Modifier.padding(vertical=12.dp)); OutlinedButton(onClick={navigate("Affiliate")},enabled=!busy){AffiliateLabel()}
            }
        }
    }
}
/**
 * The fetched object replaces data as a whole; any screen other than Orders or Affiliate sets it
 * to null.
 */
private suspend fun load(screen:String,account:JSONObject?,page:MutableIntState,data:MutableState<JSONObject?>){
    data.value = if(screen=="Orders") ShopApi.get("/api/customer/orders?page="+page.intValue) else if(screen=="Affiliate") ShopApi.get(if(account==null)"/api/affiliate/program" else "/api/affiliate/dashboard") else null
}

@Composable
private fun SmsLogin(busy:Boolean,run:(suspend()->Unit)->Unit,signedIn:(JSONObject)->Unit){
    // retryAt holds an elapsedRealtime deadline in milliseconds, and 0 means no wait. The
    // countdown rounds up, so 2001 ms left gives (2001+999)/1000 = 3 seconds.
    val mobile=remember{mutableStateOf("")};val code=remember{mutableStateOf("")};val notice=remember{mutableStateOf("")};val retryAt=remember{mutableLongStateOf(0L)};val seconds=remember{mutableIntStateOf(0)}
    // Counts down the seconds until another code may be requested.
    LaunchedEffect(retryAt.longValue){while(true){val remaining=retryAt.longValue-SystemClock.elapsedRealtime();seconds.intValue=((remaining.coerceAtLeast(0)+999)/1000).toInt();if(seconds.intValue==0)break;delay(250)}}
    // Spaces and dashes are dropped before matching, so "0917-123 4567" becomes "09171234567",
    // which passes: "09" plus nine digits, or "+639" plus nine digits.
    val normalized=mobile.value.filterNot{it.isWhitespace()||it=='-'}; val valid=Regex("(09|\\+639)[0-9]{9}").matches(normalized)
    Heading("Log in with SMS");Text("Use the verified Philippine mobile number linked to your NPS account.")
    // Editing the number drops the code, the notice and the deadline; a changed deadline restarts
    // the countdown effect, which then stops at 0.
    Field("Mobile number",mobile.value,{mobile.value=it;code.value="";notice.value="";retryAt.longValue=0L},KeyboardType.Phone,!busy)
    // Sending is allowed only for a valid number with no countdown running, and sendSmsCode is
    // handed the notice, code and deadline states.
    OutlinedButton(onClick={run{sendSmsCode(normalized,notice,code,retryAt)}},enabled=valid&&!busy&&seconds.intValue==0){Text(if(seconds.intValue>0)"Resend in "+seconds.intValue+"s" else if(notice.value.isBlank())"Send code" else "Resend code")}
    // The code field appears only once a notice is set, and it keeps digits only, up to six:
    // typing "12a34567" leaves "123456".
    if(notice.value.isNotBlank()){Text(notice.value);Field("Six-digit code",code.value,{code.value=it.filter{char->char in '0'..'9'}.take(6)},KeyboardType.Number,!busy);Button(onClick={run{verifySmsCode(normalized,code.value,signedIn)}},enabled=valid&&code.value.length==6&&!busy){VerifyCodeLabel()}}
}

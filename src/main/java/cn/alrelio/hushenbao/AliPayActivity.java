package cn.alrelio.hushenbao;

public class AliPayActivity{
}

package com.taltero.mobile.core.common;

// プレースホルダー用のなんでもないクラス。
class Placeholder {

}

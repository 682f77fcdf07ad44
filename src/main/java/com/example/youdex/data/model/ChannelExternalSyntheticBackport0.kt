package com.example.youdex.data.model
